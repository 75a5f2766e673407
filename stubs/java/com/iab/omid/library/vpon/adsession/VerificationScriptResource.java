// Stand-in for the IAB Open Measurement SDK (not served by any registry): adsession.VerificationScriptResource,
// only the members this app calls.
package com.iab.omid.library.vpon.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    /**
     * This stub offers no public getters for these values, unlike the Open Measurement SDK's
     * class, which exposes them through public getters.
     */
    final String vendorKey;
    final URL resourceUrl;
    final String verificationParameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey,
            URL resourceUrl, String verificationParameters) {
        if (vendorKey == null || vendorKey.isEmpty() || resourceUrl == null || verificationParameters == null
                || verificationParameters.isEmpty()) {
            throw new IllegalArgumentException("Vendor key, URL and parameters are required");
        }
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
        if (resourceUrl == null) throw new IllegalArgumentException("URL is required");
        return new VerificationScriptResource(null, resourceUrl, null);
    }
}
