package io.evvitra.support.core.tabbar;

public final class R {

    private R() {
    }
}
