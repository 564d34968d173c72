// Stand-in for MoPub's personal-information manager. GDPR does not apply unless forced, as
// outside the EEA; consent is what the user last granted or revoked.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private boolean mGdprApplies;
    private boolean mConsent;

    public Boolean gdprApplies() {
        return mGdprApplies;
    }

    public void forceGdprApplies() {
        mGdprApplies = true;
    }

    public void grantConsent() {
        mConsent = true;
    }

    public void revokeConsent() {
        mConsent = false;
    }

    public boolean canCollectPersonalInformation() {
        return !mGdprApplies || mConsent;
    }
}
