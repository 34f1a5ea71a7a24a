package ir.brasalio.present;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "ir.brasalio.present.b6test";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "0.1.0";

  public static final String API_URL = "https://staging-api.example/";

  public static final boolean DEMO = false;

  public static final String WEBVIEW_MANIFEST_URL = "";
}
