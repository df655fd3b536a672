// HTTPS transport of the JSON calls (TaxiApplication.certLoader): an okhttp client that trusts the
// server certificate shipped in the assets, and post() that sends one JSON body to the server.
package app.api;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import api.JsonRequests;
import app.core.TaxiApplication;
import app.util.Dialogs;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ApiConstants {

    public static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    /** System trust until loadCertificate finds the pinned certificate. */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Makes the client trust only the certificate in the asset certAsset (the server's own or its
     * CA). Without that asset the client keeps the system trust, so the calls still work.
     */
    public void loadCertificate(String baseUrl, String certAsset) {
        InputStream in = null;
        try {
            in = TaxiApplication.getAppContext().getAssets().open(certAsset);
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", certificate);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();
            Dialogs.logMessage("HTTPS " + baseUrl + ": trusting certificate " + certAsset + " (" + certificate.getSubjectX500Principal() + ")");
        } catch (Exception e) {
            Dialogs.logWarning("HTTPS " + baseUrl + ": certificate " + certAsset + " not loaded, using system trust: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Dialogs.logError(e);
                }
            }
        }
    }

    /**
     * POSTs json with the request prepared by JsonRequests.createBody; the callback gets the
     * answer on the UI thread.
     */
    public void post(Request.Builder request, String json, JsonRequests.JsonCallback callback) {
        client.newCall(request.post(RequestBody.create(json, JSON_TYPE)).build()).enqueue(callback);
    }

    /** POSTs a prepared body (UploadHelper.withProgress) like post(). */
    public void upload(Request.Builder request, RequestBody body, JsonRequests.JsonCallback callback) {
        client.newCall(request.post(body).build()).enqueue(callback);
    }

    /** The answer to an upload, read as any JSON call's. */
    public abstract static class UploadCallback extends JsonRequests.JsonCallback {
        public UploadCallback(android.app.Activity activity) {
            super(activity);
        }
    }
}
