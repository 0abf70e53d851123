package io.evvitra.support.core.auth;

public final class R { private R() {} }
