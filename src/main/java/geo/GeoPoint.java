/*
 * Holds a position as longitude and latitude with optional speed and accuracy, NaN meaning unset,
 * and converts it to and from "longitude latitude" text.
 */
package geo;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;

import app.util.Dialogs;

public class GeoPoint implements Serializable
{
    public Double longitude = Double.NaN;
    public Double latitude = Double.NaN;
    public Float speed = Float.NaN;
    public Float accuracy = Float.NaN;

    public GeoPoint()
    {
    }

    /**
     * Expects longitude first, split on single spaces, e.g. "37.6 55.7"; extra tokens are ignored,
     * and null, empty, one-token or non-numeric input gives an unset point.
     */
    public static GeoPoint parse(String location)
    {
        try
        {
            if (TextUtils.isEmpty(location))
                return new GeoPoint();
            String[] p = location.split(" ");
            GeoPoint pt = new GeoPoint();
            pt.longitude = Double.parseDouble(p[0]);
            pt.latitude = Double.parseDouble(p[1]);
            return pt;
        }
        catch (Exception e)
        {
            Dialogs.logMessage(e.getMessage());
            return new GeoPoint();
        }
    }

    /**
     * Locale.US keeps a dot separator so parse can read the text back; an unset point prints "0
     * 0".
     */
    @SuppressLint("DefaultLocale")
    public String formatCoords()
    {
        if (isInvalid())
            return "0 0";
        return String.format(
            Locale.US, "%.8f %.8f",
            isInvalid() ? 0d : longitude,
            isInvalid() ? 0d : latitude);
    }

    /**
     * True if either coordinate is NaN; speed and accuracy are not checked, and a null coordinate
     * would throw.
     */
    public boolean isInvalid()
    {
        return latitude.isNaN() || longitude.isNaN();
    }

    public GeoPoint(double longitude, double latitude)
    {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public GeoPoint(double longitude, double latitude, float speed, float accuracy)
    {
        this.longitude = longitude;
        this.latitude = latitude;
        this.speed = speed;
        this.accuracy = accuracy;
    }
}
