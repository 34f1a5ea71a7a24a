package ir.brasalio.present.feature.chat;

public final class R {
  private R() {}
}
