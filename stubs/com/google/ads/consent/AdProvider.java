// Stand-in for Google's consent SDK (AdProvider): an ad technology provider's name and privacy
// policy address.
package com.google.ads.consent;

public class AdProvider {

    private final String name;
    private final String privacyPolicyUrlString;

    AdProvider(String name, String privacyPolicyUrlString) {
        this.name = name;
        this.privacyPolicyUrlString = privacyPolicyUrlString;
    }

    public String getName() {
        return name;
    }

    public String getPrivacyPolicyUrlString() {
        return privacyPolicyUrlString;
    }
}
