package io.evvitra.support.feature.chat;

public final class R {
  private R() {
  }

  public static final class xml {
    public static int file_paths = 2132017152;

    private xml() {
    }
  }
}
