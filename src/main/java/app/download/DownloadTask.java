/*
 * Downloads one URL into a file in the app's private files directory on a background thread and
 * reports progress and outcome to a listener. The listener is held only weakly, so callbacks are
 * silently skipped once it is gone; setListener and clearListener swap or drop it while the task
 * runs. doInBackground deletes any old copy first, streams the body in 16 KB chunks, and removes
 * the partial file on failure or cancellation.
 */
package app.download;

import app.core.TaxiApplication;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import app.util.Dialogs;

public class DownloadTask extends android.os.AsyncTask<String, Integer, Boolean> {
    private String errorMessage;
    
    public interface DownloadListener {
        public void onDownloadFinished(boolean result, DownloadTask task);
        public void onDownloadCancelled(boolean result, DownloadTask task);
        public void onProgress(int pos, int length, Object tag);
    }

    private int totalLength;
    private WeakReference<DownloadListener> listenerRef = new WeakReference<DownloadTask.DownloadListener>(null);
	private Object tag;
	private String fileName;

	public DownloadTask(DownloadListener listener, Object tag) {
		listenerRef = new WeakReference<DownloadTask.DownloadListener>(listener);
		this.tag = tag;
	}

	private void deleteLocalFile(String fileName) {
        Context context = TaxiApplication.getAppContext();
        File f = new File(context.getFilesDir().getAbsolutePath(), fileName);
        if (f.exists()) f.delete();
    }
	
	public void setListener(DownloadListener listener) {
		listenerRef = new WeakReference<DownloadTask.DownloadListener>(listener);
	}
	
	public void clearListener() {
		listenerRef.clear();
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		try {
			String url = params[0];
			fileName = params[1];
			String authorization = params[2];

			deleteLocalFile(fileName);
			
		    URL u = new URL(url);
			URLConnection connection = u.openConnection();
			if (!TextUtils.isEmpty(authorization)) {
				connection.setRequestProperty("Authorization", authorization);
			}
			connection.connect();
			totalLength = connection.getContentLength();
		    InputStream input = new BufferedInputStream(connection.getInputStream());
		    OutputStream output = TaxiApplication.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);

		    byte[] data = new byte[16384];
			int count;
			long total = 0;

			// Cancellation is checked before each read, so the loop stops within one chunk after
			// cancel.
			while (!isCancelled() && (count = input.read(data)) != -1) {
				total += count;							
				publishProgress((int)total);				
				output.write(data, 0, count);
			}
			
			output.flush();
			output.close();
			input.close();
			
			// A content length of -1 means the server sent none, so the size check is skipped.
			// Otherwise a short body, such as 9000 of 10000 bytes, throws and the file is deleted.
			if (totalLength >= 0 && totalLength != total) throw new Exception("Размер принятых данных не совпадает с заявленным");
		    return true;
		} catch (Exception e) {
			errorMessage  = e.getMessage();
			Dialogs.logError(e);
			deleteLocalFile(fileName);
			return false;
		}
	}
	
    @Override
    protected void onCancelled(Boolean result) 
    {
    	// fileName is null when cancellation arrives before doInBackground has read its params.
    	if (fileName != null) deleteLocalFile(fileName);
    	
        DownloadListener listener = listenerRef.get();
        if (listener != null) listener.onDownloadCancelled(result, this);
        
    }
	
    protected void onPostExecute(Boolean result) 
    {
        DownloadListener listener = listenerRef.get();
        if (listener != null) listener.onDownloadFinished(result, this);
    }

    private long lastProgressTime;
    protected void onProgressUpdate(Integer... progress) {
        long currentTime = System.currentTimeMillis();
        DownloadListener listener = listenerRef.get();
        // Throttles listener updates to at most one per 100 ms. The first update always passes
        // because lastProgressTime starts at 0, and skipped totals are not replayed.
        if (listener != null && currentTime - lastProgressTime > 100) {
        	lastProgressTime = currentTime;
        	listener.onProgress(progress[0], totalLength, tag);
        }
     }
    
    protected void onPreExecute() {
    	super.onPreExecute();
    	DownloadListener listener = listenerRef.get();
        // Reports 0 of 100 before the real length is known, so the listener can show an empty
        // progress state.
        if (listener != null) listener.onProgress(0, 100, tag);
    }
}
