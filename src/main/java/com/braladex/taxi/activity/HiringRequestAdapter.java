/*
 * Binds a list of hiring request photo slots to rows that show a caption and either a thumbnail of
 * the captured image or a gray placeholder. Tapping a row's image runs takePhoto, which attaches a
 * fresh file in the app's pictures directory to that row and launches the camera. takePhoto also
 * remembers the row and its earlier file in adapter fields, and onPhotoSaved later reads them to
 * redraw or to restore. Each tap overwrites currentItem and previousFile, so only one pending
 * capture is tracked at a time. deleteStalePhotos removes leftover capture files by name prefix.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import app.download.DrawableCache;
import com.braladex.taxi.R;
import app.util.Dialogs;
import model.TemplatePhoto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HiringRequestAdapter extends BaseAdapter {


    /**
     * Pairs a template photo slot with its captured image file; file stays null until a capture is
     * started for this slot.
     */
    public static class HiringPhotoItem implements Serializable {
        public TemplatePhoto photo;
        public File file;

        public HiringPhotoItem(TemplatePhoto photo){
            this.photo = photo;
        }
        /**
         * createTempFile leaves an existing but zero-length file before the camera writes to it,
         * and that file still counts as no photo.
         */
        public boolean hasFile(){
            return file!=null && file.length() > 0;
        }
        public File createPhotoFile(int index)
        {
            // The row index keeps names from different rows apart, and createTempFile appends
            // random digits before .jpg, so a new capture for the same row never reuses an earlier
            // file name.
            String fileName = "hiring_request__"+index+"_";
            File storageDir = TaxiApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File image;
            try {
                image = File.createTempFile(fileName, /* префикс */".jpg",/* суффикс */storageDir);      /* каталог */
            } catch (IOException e) {
                // When the temp file cannot be created, a fixed name in the external storage root
                // is used instead; that file is not created here, so the camera app writes it
                // directly.
                image = new File(Environment.getExternalStorageDirectory(),fileName+".jpg");
            }
            return image;
        }
        /**
         * Deletes every file in the pictures directory whose name starts with this prefix, which
         * also matches the double underscore used by createPhotoFile. Any failure is only logged,
         * for example a null directory or listing throwing inside the try.
         */
        public static void deleteStalePhotos(){
            try {
                File storageDir = TaxiApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                for (File file: storageDir.listFiles()){
                    if (file.getName().startsWith("hiring_request_"))
                        file.delete();
                }
            }
            catch (Exception e){
                Dialogs.logError(e.getMessage());
            }
        }
    }


    Activity activity;
    private ArrayList<HiringPhotoItem> items;
    /**
     * Row whose capture is in progress; set by takePhoto and read by onPhotoSaved.
     */
    private HiringPhotoItem currentItem;
    /**
     * The row's file from before the latest capture started, put back by onPhotoSaved when the
     * capture fails.
     */
    private File previousFile;

    public HiringRequestAdapter(final Activity activity, final ArrayList<HiringPhotoItem> items){
        super();
        this.items = items;
        this.activity = activity;
    }

    /**
     * Decodes an image file downsampled so that its longer side ends up at most maxSize. The first
     * pass reads only the bounds, without allocating pixels. maxSize must be positive or the
     * division below throws.
     */
    public static Bitmap decodeScaledBitmap(String filename, int maxSize){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        int size = Math.max(options.outWidth, options.outHeight);

        options = new BitmapFactory.Options();
        // Example: a 4000x3000 photo with maxSize 600 gives coeff 6. The decoder may round the
        // sample size down to a power of two, here 4, which yields 1000x750. A 1000 px image gives
        // coeff 1, so it is not subsampled and only the matrix shrinks it.
        int coeff = size / maxSize;
        if (coeff > 1)
            options.inSampleSize = coeff;
        Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
        // An unreadable or non-image file decodes to null, and getView then shows the placeholder.
        if (bitmap==null){
            return null;
        }
        // After a full decode, outWidth and outHeight hold the decoded bitmap's size, so the scale
        // uses the subsampled dimensions: 1000x750 scales by 0.6 to 600x450. Images already within
        // maxSize keep scale 1.
        size = Math.max(options.outWidth, options.outHeight);
        float scale = (size>maxSize) ? ((float)maxSize/size) : 1f;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, false);
        return scaled;
    }
    private void takePhoto(int index)
    {
        try {
            currentItem = items.get(index);
            // The file is assigned before the camera runs; hasFile counts it only once the camera
            // has written to it, and onPhotoSaved puts the row's earlier file back on a cancel.
            previousFile = currentItem.file;
            currentItem.file = currentItem.createPhotoFile(index);
            if (currentItem.file == null)
                return;

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // getUriForFile throws when no FileProvider is configured for this authority; the
            // catch below then reports the error instead of starting the camera.
            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", currentItem.file );

            // The camera runs in another app, so each app that can handle the intent is granted
            // read and write access to the uri; without the grant it could not open the file.
            List<ResolveInfo> resolvedIntentActivities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                String packageName = resolvedIntentInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The outcome arrives in the activity's onActivityResult under this request code.
            activity.startActivityForResult(intent, 32769);
        } catch (Exception e) {
            Dialogs.handleException(e);
        }
    }
    /**
     * On success only a redraw is needed, the file was already attached in takePhoto; otherwise
     * the row gets its earlier file back.
     */
    public void onPhotoSaved(boolean ok){
        if (!ok && currentItem!=null)
            currentItem.file = previousFile;
        if (ok && currentItem!=null)
            this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position).photo;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        HiringPhotoItem item = items.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Runs once per new row view, so the click listener and the holder are built only once
            // and then reused for every position the view shows later.
            convertView = activity.getLayoutInflater().inflate(R.layout.hiringRequestItem, null);
            ViewHolder holder = new ViewHolder();
            holder.caption = (TextView)convertView.findViewById(R.id.title);
            holder.image = (ImageView) convertView.findViewById(R.id.photo);

            // button
            holder.image.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    takePhoto((Integer)v.getTag());
                                                }
                                            });

            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.caption.setText(item.photo.name);
        // The position is stored on the image each time the row is bound. The listener made at
        // inflation reads it on click, so a recycled view captures for the row it shows now.
        holder.image.setTag(position);
        // hasFile is true only after the camera wrote data, so a pending or cancelled capture
        // falls through to the placeholder.
        if (item.hasFile()){
            try {
                Bitmap bitmap = decodeScaledBitmap(String.valueOf(item.file), 600);
                if (bitmap != null) {
                    holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.image.setImageBitmap(bitmap);
                    return convertView;
                }
            }catch (Exception ex){
                Dialogs.handleException(ex);
            }
        }
        // Reached when there is no file or decoding gave null or threw. Resetting both the scale
        // type and the drawable replaces a thumbnail left by a recycled view.
        holder.image.setScaleType(ImageView.ScaleType.CENTER);
        holder.image.setImageDrawable( DrawableCache.getTintedDrawable( R.drawable.photoPlaceholder, Color.GRAY));
        return convertView;
    }

    /**
     * Kept in the row's tag so that findViewById runs only when a row is inflated.
     */
    static class ViewHolder {
        TextView caption;
        ImageView image;
    }

}
