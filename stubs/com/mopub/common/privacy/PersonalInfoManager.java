package com.mopub.common.privacy;

/**
 * Stand-in for the MoPub SDK's consent manager. gdprApplies() is null, not known, unless a test's
 * own call sets it; revokeConsent() is recorded.
 */
public class PersonalInfoManager {
    private Boolean gdprApplies;
    private boolean consentRevoked;

    public Boolean gdprApplies() {
        return gdprApplies;
    }

    public void revokeConsent() {
        consentRevoked = true;
    }

    /** Test control: what the SDK says of GDPR for this user. */
    public void setGdprApplies(Boolean applies) {
        gdprApplies = applies;
    }

    /** Test control: whether revokeConsent() was called. */
    public boolean isConsentRevoked() {
        return consentRevoked;
    }
}
