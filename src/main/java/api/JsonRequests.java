// Builds the HTTPS JSON calls and decodes their answers. One call is one POST to the base URL
// (TaxiConfig.getBaseUrl) carrying a JSON-RPC 2.0 envelope:
//   request  {"jsonrpc":"2.0","id":7,"method":"getSbpBanks","params":{...}}
//            header "Authorization: Bearer <Uuid>" when the driver has a Uuid (else the params carry
//            driverPhone/driverPassword where the method needs them)
//   answer   {"jsonrpc":"2.0","id":7,"result":{...}}
//            or {"jsonrpc":"2.0","id":7,"error":{"code":1,"message":"...","data":{"fatal":true}}}
package api;

import android.app.Activity;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.TaxiApplication;
import app.util.Dialogs;
import errors.ErrorInfo;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class JsonRequests {

    private static final AtomicInteger lastId = new AtomicInteger();

    /** The request to the base URL, with the driver's token when there is one; the body is added by post. */
    public static Request.Builder createBody() {
        Request.Builder request = new Request.Builder().url(TaxiApplication.serverConnection.getBaseUrl());
        String token = TaxiApplication.serverConnection.getUuid();
        if (!TextUtils.isEmpty(token))
            request.header("Authorization", "Bearer " + token);
        return request;
    }

    /** The envelope of one call of method with params. */
    public static JSONObject build(String method, JSONObject params) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("jsonrpc", "2.0");
        request.put("id", lastId.incrementAndGet());
        request.put("method", method);
        request.put("params", params);
        return request;
    }

    /**
     * Answer of one call, delivered on the UI thread of activity: onSuccess with the "result"
     * object, or onFailure with the server's error (null when the server sent none, e.g. on a
     * network error, which then comes in exception, or on an HTTP error).
     */
    public abstract static class JsonCallback implements Callback {

        protected final Activity activity;

        public JsonCallback(Activity activity) {
            this.activity = activity;
        }

        public abstract void onSuccess(Call call, JSONObject json, Response response) throws JSONException;

        public abstract void onFailure(Call call, Response response, ErrorInfo error, IOException exception);

        @Override
        public void onFailure(final Call call, final IOException exception) {
            Dialogs.logError(exception);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFailure(call, null, null, exception);
                }
            });
        }

        @Override
        public void onResponse(final Call call, final Response response) {
            JSONObject result = null;
            ErrorInfo error = null;
            try {
                JSONObject reply = new JSONObject(response.body().string());
                JSONObject replyError = reply.optJSONObject("error");
                if (replyError != null) {
                    JSONObject data = replyError.optJSONObject("data");
                    error = new ErrorInfo(replyError.getString("message"), data != null && data.optBoolean("fatal"));
                } else if (response.isSuccessful()) {
                    result = reply.optJSONObject("result");
                    if (result == null) result = new JSONObject();
                }
            } catch (Exception e) {
                Dialogs.logError("HTTP " + response.code() + " " + call.request().url() + ": " + e);
            } finally {
                response.close();
            }

            final JSONObject json = result;
            final ErrorInfo failure = error;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (json == null) {
                        onFailure(call, response, failure, null);
                        return;
                    }
                    try {
                        onSuccess(call, json, response);
                    } catch (JSONException e) {
                        // An answer without the fields the screen reads counts as a failed call.
                        Dialogs.logError(e);
                        onFailure(call, response, null, null);
                    }
                }
            });
        }
    }
}
