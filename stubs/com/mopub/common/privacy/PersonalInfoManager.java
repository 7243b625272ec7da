// Stand-in for MoPub's privacy manager: GDPR applies where the device's country is in the EEA or
// the United Kingdom.
package com.mopub.common.privacy;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PersonalInfoManager {
    private static final List<String> gdprCountries = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB");

    /**
     * Goes by locale only, unlike MoPub, which asks its server and may return null.
     */
    public Boolean gdprApplies() {
        return gdprCountries.contains(Locale.getDefault().getCountry());
    }
}
