package io.evvitra.support.core.designsystem;

public final class R { private R() {} }
