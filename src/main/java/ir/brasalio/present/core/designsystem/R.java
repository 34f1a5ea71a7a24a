package ir.brasalio.present.core.designsystem;

public final class R {
  private R() {}

  public static final class font {
    public static int vazirmatn_bold = 0x7f070000;

    public static int vazirmatn_regular = 0x7f070001;

    private font() {}
  }
}
