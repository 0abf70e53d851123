package io.evvitra.support.feature.auth;

public final class R {
    private R() {}

    public static final class string {
        public static int auth_otp_resend_cooldown = 2131820590;
        public static int auth_otp_resend = 2131820589;
        private string() {}
    }
}
