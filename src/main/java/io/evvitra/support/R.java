package io.evvitra.support;

public final class R {
  private R() {}

  public static final class drawable {
     public static int ic_launcher_background = 2131230919;

     public static int ic_launcher_foreground = 2131230920;

    private drawable() {}
  }
  public static final class mipmap {
     public static int ic_launcher = 2131623936;

     public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }
  public static final class string {
     public static int common_force_logout_account_deleted = 2131820756;

     public static int common_force_logout_session_ended = 2131820757;

     public static int gcm_defaultSenderId = 2131820901;

     public static int google_api_key = 2131820905;

     public static int google_app_id = 2131820906;

     public static int google_crash_reporting_api_key = 2131820907;

     public static int google_storage_bucket = 2131820908;

     public static int project_id = 2131820989;

    private string() {}
  }
  public static final class style {
     public static int Theme_EvviTraSupport = 2131886382;

    private style() {}
  }
}
