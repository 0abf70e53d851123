package io.evvitra.support.feature.notifications;

public final class R {
  private R() {
  }

  public static final class string {
    public static int notifications_read_all = 2131820985;

    private string() {
    }
  }
}
