package io.evvitra.support;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "io.evvitra.support";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 13;

  public static final String VERSION_NAME = "1.4.1";

  public static final String API_BASE_URL = "https://tickets.example";
}
