package io.evvitra.support.core.socket;

public final class R {

    private R() {
    }
}
