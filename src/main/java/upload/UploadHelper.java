/*
 * Wraps an OkHttp request body so that writing it posts progress to the main thread. onStart gets
 * the length, onProgress runs after each chunk passes through a counting sink, and onComplete runs
 * once all bytes are flushed. The content type and length come unchanged from the wrapped body.
 */
package upload;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/** Request bodies that report how much of them has been written. */
public class UploadHelper {

    public static RequestBody withProgress(final RequestBody body, final ProgressListener listener) {
        // Callbacks go through this handler because writeTo runs on whatever thread executes the
        // call, not on the UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                final long start = System.currentTimeMillis();
                main.post(() -> listener.onStart(total));
                // Every write of the wrapped body passes through this sink, so its counter equals
                // the bytes handed to the real sink.
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        final long done = written;
                        // The elapsed time is floored at 1 ms so the speed never divides by zero.
                        // For example, 4096 bytes after 500 ms gives 8192 bytes per second.
                        final float seconds = Math.max(1, System.currentTimeMillis() - start) / 1000f;
                        // An unknown length (-1) or an empty body reports full progress, 1.
                        main.post(() -> listener.onProgress(done, total, total > 0 ? (float) done / total : 1f, done / seconds));
                    }
                });
                body.writeTo(counting);
                counting.flush();
                main.post(listener::onComplete);
            }
        };
    }
}
