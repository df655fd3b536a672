/*
 * Info window for an Overlay item: opening it records the item and shows the item's drawable, or
 * hides the image view when there is none; closing clears the item.
 */
package map.marker;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import map.overlay.Overlay;

import org.osmdroid.views.MapView;

public class MarkerInfoWindow extends InfoWindow
{
    protected Overlay item;

    public MarkerInfoWindow(int layoutResId, MapView mapView)
    {
        super(layoutResId, mapView);
    }

    @Override
    public void onClose()
    {
        super.onClose();
        item = null;
    }

    @Override
    public void open(Object pItem)
    {
        super.open(pItem);
        // The cast throws if pItem is not an Overlay; the item is kept even when the view is
        // missing below.
        item = (Overlay)pItem;
        if (mView == null) {
            Log.w(
                "OsmDroid",
                "Error trapped, MarkerInfoWindow.open, mView is null!");
            return;
        }
        final ImageView imageView = mView.findViewById(InfoWindow.mImageId);
        Drawable icon = item.getDrawable();
        if (icon != null)
        {
            imageView.setImageDrawable(icon);
            // CENTER_INSIDE shrinks the icon to fit without cropping and never enlarges it.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setVisibility(View.VISIBLE);
        }
        else
            imageView.setVisibility(View.GONE);
    }

    public Overlay getItem()
    {
        return item;
    }
}
