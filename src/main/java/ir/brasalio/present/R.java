package ir.brasalio.present;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f060047;

    public static int ic_launcher_foreground = 0x7f060048;

    public static int ic_launcher_monochrome = 0x7f060049;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_Present = 0x7f0f0029;

    public static int Theme_Present_Quick = 0x7f0f002a;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f110000;

    public static int debug_network_security = 0x7f110001;

    public static int photo_paths = 0x7f110002;

    private xml() {}
  }
}
