// Stand-in for the ADX ads SDK's ADXConfiguration (com.adxcorp): app id and consent popup mode.
package com.adxcorp.ads;

public class ADXConfiguration {
    public enum GdprType {
        /** Ask for consent only where the law requires it (by location). */
        POPUP_LOCATION
    }

    private final String appId;

    private ADXConfiguration(Builder b) {
        this.appId = b.appId;
    }

    public String getAppId() {
        return appId;
    }

    public static class Builder {
        private String appId;
        private GdprType gdprType = GdprType.POPUP_LOCATION;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setGdprType(GdprType gdprType) {
            this.gdprType = gdprType;
            return this;
        }

        public ADXConfiguration build() {
            return new ADXConfiguration(this);
        }
    }
}
