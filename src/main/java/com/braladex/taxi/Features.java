// Build features the screens of the other program version ask about.
package com.braladex.taxi;

import app.core.TaxiConfig;

public class Features {

    /**
     * The release build (TaxiConfig.isDebugBuild is true when the app is not debuggable), where a
     * top-up starts at AppUtils.Config.minTopUp, as in AcquiringActivity.
     */
    public static boolean isExtended() {
        return TaxiConfig.isDebugBuild();
    }
}
