package io.evvitra.support.core.models;

public final class R {

    private R() {
    }
}
