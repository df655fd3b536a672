/*
 * Receives the Location objects LocationTracker forwards from each GPS update.
 */
package geo;

import android.location.Location;

public abstract class LocationCallback
{
    public abstract void onLocation(Location location);
}
