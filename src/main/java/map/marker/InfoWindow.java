package map.marker;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;

/**
 * osmdroid's BasicInfoWindow under the names MarkerInfoWindow uses: open(Object) is the onOpen
 * hook, mImageId the image view of the bubble layout.
 */
public class InfoWindow extends BasicInfoWindow
{
    public static int mImageId = org.osmdroid.library.R.id.bubble_image;

    public InfoWindow(int layoutResId, MapView mapView)
    {
        super(layoutResId, mapView);
    }

    @Override
    public void onOpen(Object item)
    {
        open(item);
    }

    /** Fills the bubble's title and descriptions from the item. */
    public void open(Object item)
    {
        super.onOpen(item);
    }
}
