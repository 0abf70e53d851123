package io.evvitra.support.core.push;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_stat_support = 2131230921;

        private drawable() {
        }
    }

    public static final class color {
        public static int notification_accent = 2131099736;

        private color() {
        }
    }
}
