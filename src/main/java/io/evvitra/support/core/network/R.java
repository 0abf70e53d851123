package io.evvitra.support.core.network;

public final class R {

    private R() {
    }
}
