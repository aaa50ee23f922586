// Stand-in for the TapTap anti-addiction SDK's options, as AntiAddictionUIKit.init takes them. Only
// the client id is kept: the stand-in's real-name window has no TapTap login or switch-account part.
package com.tapsdk.antiaddiction;

public class Config {

    public final String clientId;

    private Config(String clientId) {
        this.clientId = clientId;
    }

    public static class Builder {
        private String clientId;

        public Builder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder enableTapLogin(boolean enableTapLogin) {
            return this;
        }

        public Builder showSwitchAccount(boolean showSwitchAccount) {
            return this;
        }

        public Config build() {
            return new Config(clientId);
        }
    }
}
