// Stand-in for the ADX ads SDK's ADXGDPR (com.adxcorp): the consent states the SDK reports at start.
package com.adxcorp.gdpr;

public class ADXGDPR {
    public enum ADXConsentState {
        ADXConsentStateUnknown,
        ADXConsentStateNotRequired
    }
}
