package ir.brasalio.present.core.network;

public final class R {
  private R() {}
}
