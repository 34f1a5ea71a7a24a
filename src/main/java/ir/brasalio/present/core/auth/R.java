package ir.brasalio.present.core.auth;

public final class R {
  private R() {}
}
