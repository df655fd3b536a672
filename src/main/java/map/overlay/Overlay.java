package map.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/** An osmdroid Marker; getDrawable() is the image its info window shows. */
public class Overlay extends Marker
{
    public Overlay(MapView mapView)
    {
        super(mapView);
    }

    public Drawable getDrawable()
    {
        return getImage();
    }
}
