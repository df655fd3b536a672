// Build features the screens of the other program version ask about.
package com.braladex.taxi;

import app.core.TaxiConfig;

public class Features {

    /**
     * The release build, where a top-up starts at AppUtils.Config.minTopUpAmount, as in
     * AcquiringActivity.
     */
    public static boolean isExtended() {
        return TaxiConfig.isReleaseBuild();
    }
}
