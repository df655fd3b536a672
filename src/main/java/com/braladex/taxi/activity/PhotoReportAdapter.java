/*
 * Binds photo report slots to rows that show a title, a subtitle and a thumbnail or placeholder,
 * and lets the stored photos be read back in chunks. Tapping a row's image runs takePhoto, which
 * points the camera at a separate tempFile. onPhotoSaved makes that file the row's photo only on
 * success, so a failed capture leaves the previous photo in place. currentItem links these two
 * calls, so only one capture is tracked at a time. deleteStalePhotos removes leftover files by
 * name prefix.
 */
package com.braladex.taxi.activity;

import app.core.PhotoReport;
import app.core.TaxiApplication;
import com.braladex.taxi.R;
import app.util.Dialogs;
import app.download.DrawableCache;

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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoReportAdapter extends BaseAdapter {

    /**
     * file is the accepted photo and tempFile the target of a capture still in progress; the outer
     * adapter reads these private fields directly.
     */
    public static class PhotoReportItem implements Serializable {
        private PhotoReport.Photo report;
        private File file;
        private File tempFile;

        public PhotoReportItem(PhotoReport.Photo report){
            this.report = report;
        }
        public PhotoReport.Photo getReport(){ return report;}
        /**
         * The file only needs to exist, since file is assigned only after onPhotoSaved reports
         * success.
         */
        public boolean hasFile(){
            return file!=null && file.exists();
        }
        /**
         * Throws when file is null, so callers must check hasFile first; readChunk depends on the
         * same precondition.
         */
        public long length(){
            return file.length();
        }
        // Reads up to 131072 bytes of the photo file starting at the given offset
        public byte[] readChunk(int offset)
        {
            // An offset at or past the end returns null, marking the end of the file. For a 300000
            // byte file, offsets 0, 131072 and 262144 give 131072, 131072 and 37856 bytes, and
            // 393216 gives null.
            if (offset>=length()) return null;
            FileInputStream fs = null;
            try {
                fs = new FileInputStream(file);
                // The sum is computed in long, so offset plus 131072 cannot overflow int; the last
                // chunk is cut to the bytes that remain.
                int size = (int)((offset+131072L)<length() ? 131072L : (length()-offset));
                byte[] bytes = new byte[size];
                fs.skip(offset);
                fs.read(bytes,0,bytes.length);
                return bytes;
            } catch (IOException e) {
                // A read failure also returns null, the same result as end of file.
                return null;
            }
            finally {
                // Each call opens and closes its own stream, so every chunk reopens the file and
                // skips from the start.
                if (fs!=null) {
                    try {
                        fs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public File createPhotoFile(int extId, int index)
        {
            // The report id and the row index keep names of different reports and rows apart;
            // createTempFile adds random digits before .jpg.
            String fileName = "photo_report_"+extId+"_"+index+"_";
            File storageDir = TaxiApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File image;
            try {
                image = File.createTempFile(fileName, /* префикс */".jpg",/* суффикс */storageDir);      /* каталог */
            } catch (IOException e) {
                // The fallback is one fixed name in the external storage root, shared by every row
                // and report.
                image = new File(Environment.getExternalStorageDirectory(),"camera.jpg");
            }
            return image;
        }
        /**
         * Removes every file in the pictures directory that starts with this prefix, including
         * accepted photos still held by items; any error, such as a null directory, is only
         * logged.
         */
        public static void deleteStalePhotos(){
            try {
                File storageDir = TaxiApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                for (File file: storageDir.listFiles()){
                    if (file.getName().startsWith("photo_report_"))
                        file.delete();
                }
            }
            catch (Exception e){
                Dialogs.logError(e.getMessage());
            }
        }
    }

    Activity activity;
    private ArrayList<PhotoReportItem> items;

    /**
     * Row whose capture is in progress; set by takePhoto and read by onPhotoSaved.
     */
    private PhotoReportItem currentItem;
    public PhotoReportAdapter(final Activity activity, final ArrayList<PhotoReportItem> items){
        super();
        this.items = items;
        this.activity = activity;
    }

    /**
     * Uses the same two-pass downsampling as the hiring adapter. Example: 3000x2000 with maxSize
     * 600 gives coeff 5, the decoder may use 4 to give 750x500, and the matrix scales that by 0.8
     * to 600x400.
     */
    public static Bitmap decodeScaledBitmap(String filename, int maxSize){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        int size = Math.max(options.outWidth, options.outHeight);

        options = new BitmapFactory.Options();
        int coeff = size / maxSize;
        if (coeff > 1)
            options.inSampleSize = coeff;
        Bitmap bitmap = BitmapFactory.decodeFile(filename, options);

        // A failed decode leaves bitmap null, so createBitmap throws and getView's catch shows the
        // placeholder.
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
            // Only tempFile changes here, so the row keeps showing and holding its earlier photo
            // while the camera runs.
            currentItem.tempFile = currentItem.createPhotoFile(currentItem.report.report.id, index);
            if (currentItem.tempFile==null)
                return;

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // getUriForFile throws when no FileProvider is configured for this authority, and the
            // catch then reports the error.
            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", currentItem.tempFile );

            List<ResolveInfo> resolvedIntentActivities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Each camera app that can handle the intent needs read and write access to the uri to
            // write into the file.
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
     * On success the temp file becomes the row's photo and the list redraws. On failure tempFile
     * stays unattached, file keeps the earlier photo, and the next capture replaces tempFile.
     */
    public void onPhotoSaved(boolean ok){
        if (ok && currentItem!=null){
            currentItem.file = currentItem.tempFile;
            currentItem.tempFile = null;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position).report;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        PhotoReportItem item = items.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.photoReportItem, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.subtitle = (TextView)convertView.findViewById(R.id.subtitle);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.photo);
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePhoto((Integer)v.getTag());
                }
            });
            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder)convertView.getTag();
        viewHolder.title.setText(item.report.name);
        viewHolder.subtitle.setText(item.report.description);
        // Stored on every bind, so the listener made at inflation launches the capture for the row
        // that a recycled view currently shows.
        viewHolder.image.setTag(position);
        // On a decode failure the view shows the placeholder, not the image a recycled view had.
        if (item.hasFile()){
            try {
                Bitmap bitmap = decodeScaledBitmap(String.valueOf(item.file), 600);
                viewHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                viewHolder.image.setImageBitmap(bitmap);
            }catch (Exception ex){
                Dialogs.handleException(ex);
                viewHolder.image.setScaleType(ImageView.ScaleType.CENTER);
                viewHolder.image.setImageDrawable( DrawableCache.getTintedDrawable( R.drawable.photoPlaceholder, Color.GRAY));
            }
        }
        else {
            // With no file the placeholder replaces any thumbnail left by a recycled view.
            viewHolder.image.setScaleType(ImageView.ScaleType.CENTER);
            viewHolder.image.setImageDrawable( DrawableCache.getTintedDrawable( R.drawable.photoPlaceholder, Color.GRAY));
        }

        return convertView;
    }

    /**
     * Kept in the row's tag so that findViewById runs only when a row is inflated.
     */
    static class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView image;
    }

}
