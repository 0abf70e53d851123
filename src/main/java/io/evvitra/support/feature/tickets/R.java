package io.evvitra.support.feature.tickets;

public final class R {
    private R() {}
}
