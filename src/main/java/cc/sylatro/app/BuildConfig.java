package cc.sylatro.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "cc.sylatro.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "private";
  public static final int VERSION_CODE = 1686;
  public static final String VERSION_NAME = "1.8.1686";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String GIT_COMMIT = "8c82560e38e1";
  public static final boolean DIRTY_BUILD = Boolean.parseBoolean("false");
  public static final String RELAY_URL = "https://relay.example";
  public static final String SENTRY_DSN = "https://SENTRY_PUBLIC_KEY@sentry.example/SENTRY_PROJECT_ID";
  public static final String FEEDBACK_URL = "https://feedback.example";
  public static final boolean PRIVATE_CONTROL = true;
  public static final int DEFAULT_PORT = 8734;
  /** Blank means no FCM support is configured in this build. */
  public static final String FCM_SENDER_ID = "";
  public static final String FCM_APP_ID = "";
  public static final String FCM_PROJECT_ID = "";
  public static final String FCM_API_KEY = "";
}
