package ir.brasalio.present.feature.home;

public final class R {
  private R() {}
}
