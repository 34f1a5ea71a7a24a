package ir.brasalio.present.feature.browser;

public final class R {
  private R() {}
}
