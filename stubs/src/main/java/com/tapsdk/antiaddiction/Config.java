// Stand-in for the TapTap anti-addiction SDK's options, as AntiAddictionUIKit.init takes them.
package com.tapsdk.antiaddiction;

public class Config {

    public final String clientId;
    public final boolean enableTapLogin;
    public final boolean showSwitchAccount;

    private Config(Builder builder) {
        clientId = builder.clientId;
        enableTapLogin = builder.enableTapLogin;
        showSwitchAccount = builder.showSwitchAccount;
    }

    public static class Builder {
        private String clientId;
        private boolean enableTapLogin;
        private boolean showSwitchAccount;

        public Builder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder enableTapLogin(boolean enableTapLogin) {
            this.enableTapLogin = enableTapLogin;
            return this;
        }

        public Builder showSwitchAccount(boolean showSwitchAccount) {
            this.showSwitchAccount = showSwitchAccount;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
