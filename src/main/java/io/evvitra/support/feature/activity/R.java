package io.evvitra.support.feature.activity;

public final class R {
    private R() {}
}
