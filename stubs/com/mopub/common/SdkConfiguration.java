package com.mopub.common;

/** Stand-in for the MoPub SDK's configuration: the stand-in serves no ads, so it keeps nothing. */
public class SdkConfiguration {

    public static class Builder {
        public Builder(String adUnitId) {
        }

        public Builder withLegitimateInterestAllowed(boolean allowed) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
