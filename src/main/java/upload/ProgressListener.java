package upload;

/** Progress of one upload (UploadHelper), reported on the main thread. */
public class ProgressListener {
    public void onStart(long len) {
    }

    public void onComplete() {
    }

    /** percent is the part sent, 0..1; speed in bytes per second. */
    public void onProgress(long uploaded, long total, float percent, float speed) {
    }
}
