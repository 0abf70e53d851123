package io.evvitra.support.feature.settings;

public final class R {
  private R() {
  }

  public static final class string {
    public static int settings_theme_label = 2131821013;

    public static int settings_theme_mode_dark = 2131821014;

    public static int settings_theme_mode_light = 2131821015;

    public static int settings_theme_mode_system = 2131821016;

    private string() {
    }
  }
}
