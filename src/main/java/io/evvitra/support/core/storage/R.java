package io.evvitra.support.core.storage;

public final class R {

    private R() {
    }
}
