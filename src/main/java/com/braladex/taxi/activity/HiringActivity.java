/*
 * Runs the hiring request screen. It polls the server for the request status, stores that status
 * through serverConnection, and acts on it: it fetches a photo template, uploads the user's photos
 * one at a time, waits for verification, or leaves the screen. The local request (HiringState) is
 * written as JSON by saveState and rebuilt by loadState, so the upload position and the photos
 * taken survive a pause or restart. updateView maps errorMessage and the stored state number to
 * panel visibility, and nearly every callback ends by calling it. Two Handlers drive timing:
 * statusHandler repeats checkStatus after 10 seconds, and retryHandler repeats a failed upload
 * after 5 seconds; onPause clears both.
 */
package com.braladex.taxi.activity;

import app.api.ApiConstants;
import api.JsonRequests;
import app.core.TaxiApplication;
import errors.ErrorInfo;
import model.HiringTemplate;
import model.TemplatePhoto;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.braladex.taxi.R;
import upload.ProgressListener;
import upload.UploadHelper;
import app.util.Dialogs;
import util.JsonUtils;

import com.braladex.taxi.activity.HiringRequestAdapter.HiringPhotoItem;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HiringActivity extends BaseActivity {

    ListView photoList;
    TextView statusText;
    Button submitButton;
    ProgressBar progressBar;
    View uploadPanel;
    View emptyPanel;
    View formPanel;
    View waitPanel;
    TextView messageText;
    View errorPanel;
    HiringRequestAdapter photoAdapter;
    /**
     * There are two handlers so that removeCallbacksAndMessages(null) on one cancels only its own
     * pending task. Clearing a scheduled status check never drops a pending upload retry, and the
     * reverse also holds.
     */
    Handler statusHandler = new Handler();
    Handler retryHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaxiApplication.prepareActivity(this);

        setContentView(R.layout.activity_hiring);
        photoList = (ListView) findViewById(R.id.hiring_photo_list);
        statusText = (TextView) findViewById(R.id.hiring_status_text);
        submitButton = (Button) findViewById(R.id.hiring_submit_button);
        progressBar = (ProgressBar) findViewById(R.id.hiring_progress);
        uploadPanel = findViewById(R.id.hiring_upload_panel);
        emptyPanel = findViewById(R.id.hiring_empty_panel);
        formPanel = findViewById(R.id.hiring_form_panel);
        waitPanel = findViewById(R.id.hiring_wait_panel);
        messageText = (TextView) findViewById(R.id.hiring_message_text);
        errorPanel = findViewById(R.id.hiring_error_panel);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateView();
                // An upload starts only when every photo item has a file. Otherwise the list is
                // invalidated and redrawn so the items still missing a photo are shown again.
                if (!allPhotosTaken()) {
                    TaxiApplication.showMessage("Сделайте все необходимые фото");
                    if (photoAdapter != null)
                        photoAdapter.notifyDataSetInvalidated();
                    return;
                }

                // With photoIndex still -1, this starts at the first photo. After a restart it
                // re-sends the photo at the saved index.
                uploadNextPhoto();
                updateView();
            }
        });
        // The saved request must be restored before the first redraw, because isUploadStarted
        // reads hiringState to choose between the form and upload panels.
        loadState();
        updateView();
    }

    /**
     * uploadState lives outside HiringState and is never saved, so it is null after a restart.
     * uploadNextPhoto then re-sends the photo at the saved index instead of advancing past it.
     */
    UploadState uploadState;
    HiringState hiringState;

    /**
     * The persisted local request. photoIndex -1 means no upload has begun; otherwise it is the
     * index of the photo being sent or last sent. photos follows the template order, one item per
     * template photo.
     */
    static class HiringState implements Serializable {
        int photoIndex = -1;
        public HiringTemplate template;
        public ArrayList<HiringPhotoItem> photos = new ArrayList<>();

        /**
         * This appends to the existing list, so it is meant for a fresh state. Calling it twice
         * would duplicate every item.
         */
        public void setTemplate(HiringTemplate template) {
            this.template = template;
            for (TemplatePhoto p : template.photos)
                this.photos.add(new HiringPhotoItem(p));
        }
    }

    /**
     * Stale photo files are deleted before leaving. The new task clears this activity, so Back
     * cannot return to it.
     */
    private void openLogin() {
        HiringPhotoItem.deleteStalePhotos();
        Intent intent = new Intent(this, LoginInet.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void requestHiringTemplate() {
        try {
            int state = TaxiApplication.serverConnection.getHiringState();
            // In state 3 or 4 with a local request already present, no new template is fetched. An
            // upload that had begun and is not in flight is resumed instead, for example after a
            // restart or a failed retry.
            if (state == 3 || state == 4) {
                if (hiringState != null) {
                    if (hiringState.photoIndex >= 0 && uploadState != UploadState.Uploading)
                        uploadNextPhoto();
                    return;
                }
            }
            clearError();

            Request.Builder request = JsonRequests.createBody();

            JSONObject args = new JSONObject();
            args.put("uuid", TaxiApplication.serverConnection.getUuid());
            String json = JsonRequests.build("createHiringRequest", args).toString();

            TaxiApplication.Http.post(request, json, new JsonRequests.JsonCallback(this) {
                @Override
                public void onFailure(Call call, Response response, ErrorInfo error, IOException e) {
                    String s;
                    if (error != null)
                        s = error.message;
                    else s = "Не удалось получить шаблон заявки";
                    TaxiApplication.showMessage(s);
                    updateView();
                    // After a failure, a status check runs 10 seconds later. States 2 and 3 lead
                    // back here, so the template request is retried through that path.
                    scheduleStatusCheck();
                }

                @Override
                public void onSuccess(Call call, JSONObject json, Response response) {
                    try {
                        HiringTemplate template = new HiringTemplate();
                        template.photos = new ArrayList<>();
                        // The response must hold a "hiringRequestTemplate" array whose objects
                        // each carry a "photo" with "id" and "name". A missing key throws and ends
                        // in the catch below, which shows an error.
                        JSONArray templateItems = json.getJSONArray("hiringRequestTemplate");
                        for (int i = 0; i < templateItems.length(); i++) {
                            JSONObject photoJson = templateItems.getJSONObject(i).getJSONObject("photo");
                            TemplatePhoto templatePhoto = new TemplatePhoto();
                            templatePhoto.id = photoJson.getString("id");
                            templatePhoto.name = photoJson.getString("name");
                            template.photos.add(templatePhoto);
                        }
                        // The new state is saved and then loaded again. hiringState becomes the
                        // copy rebuilt from the stored JSON, and the list gets an adapter over its
                        // photos.
                        HiringPhotoItem.deleteStalePhotos();
                        hiringState = new HiringState();
                        hiringState.setTemplate(template);
                        saveState();
                        loadState();

                        // The local state is set to 3 so the redraw shows the photo form before
                        // the server's next status reply.
                        TaxiApplication.serverConnection.setHiringState(3);
                        updateView();
                    } catch (Exception e) {
                        Dialogs.logError(e);
                        showError("Не удалось распаковать шаблон заявки");
                    }
                }
            });
        } catch (Exception e) {
            showError("Не удалось отправить запрос на шаблон заявки");
            Dialogs.logError(e);
        }
    }

    private void clearError() {
        errorMessage = "";
        updateView();
    }

    /**
     * Uploaded tells uploadNextPhoto to advance to the next index. WaitForRepeat and a null value
     * keep the same index, so that photo is sent again.
     */
    enum UploadState {None, Uploading, Uploaded, WaitForRepeat}

    private void uploadNextPhoto() {
        try {
            // A pending retry is cancelled so that it cannot start a second, overlapping upload
            // after this one begins.
            retryHandler.removeCallbacksAndMessages(null);
            // Example: index 1 with Uploaded moves to 2, index 1 with WaitForRepeat stays at 1,
            // and index -1 becomes 0.
            int photoIndex = hiringState.photoIndex;
            if (photoIndex < 0)
                photoIndex = 0;
            else if (uploadState == UploadState.Uploaded)
                photoIndex++;
            hiringState.photoIndex = photoIndex;
            uploadState = UploadState.Uploading;
            clearError();

            Request.Builder request = JsonRequests.createBody();

            JSONObject args = new JSONObject();
            JSONObject photoArg = new JSONObject();
            args.put("photo", photoArg);
            photoArg.put("id", hiringState.photos.get(photoIndex).photo.id);
            // The whole photo file is read into memory and Base64-encoded without line breaks, so
            // it fits in a single JSON string value.
            photoArg.put("data", Base64.encodeToString(readFileBytes(hiringState.photos.get(photoIndex).file), Base64.NO_WRAP));
            String json = JsonRequests.build("setHiringRequestPhoto", args).toString();

            final int currentIndex = photoIndex;
            RequestBody customBody = RequestBody.create(ApiConstants.JSON_TYPE, json);
            RequestBody progressBody = UploadHelper.withProgress(customBody, new ProgressListener() {
                @Override
                public void onStart(long len) {
                    super.onStart(len);
                    progressBar.setMax(100);
                    progressBar.setProgress(0);
                }

                @Override
                public void onComplete() {
                    super.onComplete();
                }

                @Override
                public void onProgress(long uploaded, long total, float percent, float speed) {
                    // The bar covers the whole request rather than one photo. Photos already
                    // finished count by their index, the current photo adds its fraction, and the
                    // sum is divided by the photo count and scaled to the max of 100 set in
                    // onStart.
                    progressBar.setProgress((int) ((currentIndex + percent) / hiringState.photos.size() * 100f));
                }
            });
            // The advanced photoIndex is saved before sending. If the app stops mid-upload, it
            // resumes at this same photo.
            saveState();
            TaxiApplication.Http.upload(request, progressBody, new ApiConstants.UploadCallback(this) {
                @Override
                public void onFailure(Call call, Response response, ErrorInfo error, IOException e) {
                    String s;
                    if (error != null)
                        s = error.message;
                    else s = "Не удалось отправить заявку.";

                    scheduleRetry(s);
                }

                @Override
                public void onSuccess(Call call, JSONObject json, Response response) throws JSONException {
                    // A reply that arrives normally can still carry a non-empty "error" field.
                    // That counts as a failed upload, and the same photo is retried.
                    String err = json.getString("error");
                    if (!TextUtils.isEmpty(err)) {
                        scheduleRetry(err);
                        return;
                    }
                    uploadState = UploadState.Uploaded;
                    // Each success starts the next photo, so the photos go out strictly one after
                    // another. After the last one, the local request is cleared and saved as
                    // empty, the list is detached, and the state becomes 4.
                    if (hiringState.photos.size() > hiringState.photoIndex + 1) {
                        uploadNextPhoto();
                    } else {
                        hiringState = null;
                        uploadState = UploadState.None;
                        saveState();
                        photoList.setAdapter(null);

                        TaxiApplication.serverConnection.setHiringState(4);
                    }
                    updateView();
                }
            });
            updateView();
        } catch (Exception e) {
            Dialogs.logError(e);
            // A photo that can't be read or sent is tried again like a failed upload.
            scheduleRetry("Не удалось отправить заявку.");
        }
    }

    /**
     * When non-empty, updateView shows only the error panel. clearError, a Back press in state 3
     * and every new request reset it.
     */
    String errorMessage;

    private void showError(String s) {
        errorMessage = s;
        updateView();
    }

    private void updateView() {
        statusText.setText("Заявка на подключение");

        if (!TextUtils.isEmpty(errorMessage)) {
            formPanel.setVisibility(View.GONE);
            uploadPanel.setVisibility(View.GONE);
            waitPanel.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.GONE);

            errorPanel.setVisibility(View.VISIBLE);
            messageText.setText(errorMessage);
            // An error shown while the stored state is 5 also changes the title to the rejection
            // text.
            if (TaxiApplication.serverConnection.getHiringState() == 5)
                statusText.setText("Заявка на подключение отклонена");
            return;
        }
        errorPanel.setVisibility(View.GONE);

        // States 1 and 6 leave the screen. Every other unlisted value, such as 2 while a template
        // is loading, hides all panels.
        switch (TaxiApplication.serverConnection.getHiringState()) {
            case 1:
                // you need register
                openLogin();
                break;
            case 3:
                // upload photos
                formPanel.setVisibility(isUploadStarted() ? View.GONE : View.VISIBLE);
                uploadPanel.setVisibility(isUploadStarted() ? View.VISIBLE : View.GONE);
                waitPanel.setVisibility(View.GONE);
                emptyPanel.setVisibility(isUploadStarted() ? View.GONE : View.VISIBLE);
                break;
            case 4:
                // wait while verification
                formPanel.setVisibility(View.GONE);
                uploadPanel.setVisibility(View.GONE);
                waitPanel.setVisibility(View.VISIBLE);
                emptyPanel.setVisibility(View.GONE);
                // Each redraw in state 4 re-arms the poll. Because scheduleStatusCheck first
                // removes any pending check, repeated redraws still leave one check pending.
                scheduleStatusCheck();
                break;
            case 6:
                goToStart();
                break;

            default:
                formPanel.setVisibility(View.GONE);
                uploadPanel.setVisibility(View.GONE);
                waitPanel.setVisibility(View.GONE);
                emptyPanel.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * This asks the server to cancel the request. On success, goToStart wipes the session and
     * restarts from the beginning. A fatal error replaces the screen with the error panel, while
     * any other failure only shows a message and leaves the request as it was.
     */
    private void cancelRequest() {
        try {
            clearError();

            Request.Builder request = JsonRequests.createBody();
            JSONObject args = new JSONObject();
            String json = JsonRequests.build("cancelHiringRequest", args).toString();
            TaxiApplication.Http.post(request, json, new JsonRequests.JsonCallback(this) {
                @Override
                public void onFailure(Call call, Response response, ErrorInfo error, IOException e) {
                    String s;
                    if (error != null)
                        s = error.message;
                    else s = "Не удалось отменить заявку";
                    if (error != null && error.fatal)
                        showError(s);
                    else
                        TaxiApplication.showMessage(s);
                    updateView();
                }

                @Override
                public void onSuccess(Call call, JSONObject json, Response response) {
                    try {
                        goToStart();
                    } catch (Exception e) {
                        Dialogs.logError(e);
                        showError("Не удалось разобрать ответ на отмену заявки");
                    }
                }
            });
        } catch (Exception e) {
            showError("Не удалось создать команду на отмену заявки");
            Dialogs.logError(e);
        }
    }

    /**
     * At most one status check is pending at a time; a new schedule replaces the old one.
     */
    private void scheduleStatusCheck() {
        statusHandler.removeCallbacksAndMessages(null);
        statusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkStatus();
            }
        }, 10000);
    }

    private boolean isUploadStarted() {
        return hiringState != null && hiringState.photoIndex >= 0;
    }

    @Override
    protected void onResume() {
        // The redraw uses the stored state at once, and then the server is polled without waiting
        // for the 10-second timer.
        super.onResume();
        updateView();
        checkStatus();
    }

    /**
     * An empty stored string, or a request with no photos, leaves no local request. If parsing
     * throws, the error is logged and hiringState keeps its previous value.
     */
    private void loadState() {
        try {
            String photosJson = TaxiApplication.serverConnection.getHiringRequest();
            hiringState = TextUtils.isEmpty(photosJson) ? null : (HiringState) JsonUtils.fromJson(photosJson);
            if (hiringState != null && (hiringState.photos == null || hiringState.photos.size() == 0))
                hiringState = null;
            if (hiringState != null) {
                photoAdapter = new HiringRequestAdapter(this, hiringState.photos);
                photoList.setAdapter(photoAdapter);
            } else {
                photoList.setAdapter(null);
            }
        } catch (Exception e) {
            Dialogs.logError(e);
        }
    }

    private void saveState() {
        try {
            // A null request is stored as an empty string, which loadState reads back as no
            // request.
            TaxiApplication.serverConnection.setHiringRequest(hiringState == null ? "" : JsonUtils.toJson(hiringState));
        } catch (Exception e) {
            Dialogs.logError(e);
        }
    }

    /**
     * WaitForRepeat makes the retry send the same photo again. The retry runs only if an upload is
     * still started, so it does nothing once the request has completed or been cleared.
     */
    void scheduleRetry(String mes) {
        uploadState = UploadState.WaitForRepeat;
        showError(mes + "\nПовторная попытка через 5 сек.");
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isUploadStarted())
                    uploadNextPhoto();
            }
        }, 5000);
    }

    @Override
    protected void onPause() {
        // Pending polls and retries are dropped while the screen is hidden, and the current
        // request is saved. onResume polls again.
        statusHandler.removeCallbacksAndMessages(null);
        retryHandler.removeCallbacksAndMessages(null);
        saveState();
        super.onPause();
    }

    private void checkStatus() {
        try {
            // The previous error, including a rejection message, is cleared so the new reply
            // decides what is shown.
            clearError();

            Request.Builder request = JsonRequests.createBody();
            JSONObject args = new JSONObject();
            String json = JsonRequests.build("getHiringRequestStatus", args).toString();
            TaxiApplication.Http.post(request, json, new JsonRequests.JsonCallback(this) {
                @Override
                public void onFailure(Call call, Response response, ErrorInfo error, IOException e) {
                    String s;
                    if (error != null)
                        s = error.message;
                    else s = "Не удалось запросить состояние";
                    // A fatal error stops polling and shows the error panel. Any other failure
                    // shows a message and polls again in 10 seconds.
                    if (error != null && error.fatal)
                        showError(s);
                    else {
                        TaxiApplication.showMessage(s);
                        scheduleStatusCheck();
                    }
                    updateView();
                }

                @Override
                public void onSuccess(Call call, JSONObject json, Response response) {
                    try {
                        int code = json.getInt("status");
                        TaxiApplication.serverConnection.setHiringState(code);
                        String mes = json.optString("message", "");
                        // The server status is saved before acting on it. Both 2 and 3 go to
                        // requestHiringTemplate, which keeps an existing local request in state 3
                        // and otherwise fetches a new template. 1 and 6 leave the screen without
                        // the redraw, which would leave it a second time.
                        switch (code) {
                            case 1:
                                openLogin();
                                return;
                            // create hiringRequest
                            case 2:
                                requestHiringTemplate();
                                break;
                            // upload photos
                            case 3:
                                requestHiringTemplate();
                                break;
                            // wait verification
                            case 4:
                                updateView();
                                break;
                            // denied
                            case 5:
                                // A rejection uses the server's message if there is one, otherwise
                                // a default text. The redraw then shows the error panel with the
                                // rejected title.
                                showError(TextUtils.isEmpty(mes) ? "Заявка отклонена" : mes);
                                break;
                            case 6:
                                goToStart();
                                return;
                        }
                        updateView();
                    } catch (Exception e) {
                        Dialogs.logError(e);
                        showError("Не удалось разобрать ответ на запрос состояния заявки");
                    }
                }
            });
        } catch (Exception e) {
            showError("Не удалось создать команду проверки статуса заявки на подключение");
            Dialogs.logError(e);
        }
    }

    /**
     * The buffer is sized from the file length. On an IOException the error is logged and null is
     * returned, and the stream is closed in every case.
     */
    public byte[] readFileBytes(File f) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            int len = (int) f.length();
            byte[] result = new byte[len];
            is.read(result, 0, result.length);
            return result;
        } catch (IOException e) {
            Dialogs.logError(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns false when there is no local request. Otherwise it returns true only if every photo
     * item has a file.
     */
    public boolean allPhotosTaken() {
        if (hiringState == null)
            return false;
        for (HiringPhotoItem p : hiringState.photos)
            if (!p.hasFile())
                return false;
        return true;
    }

    /**
     * The uuid, server id and server list are cleared before the start activity replaces this
     * task, so the next start begins a fresh session.
     */
    void goToStart() {
        TaxiApplication.serverConnection.setUuid("");
        TaxiApplication.serverConnection.setServerId("");
        TaxiApplication.serverConnection.setServerList("");
        Intent intent = new Intent(this, BrandAppStartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                // This handles request code 3 only. Refusing access, or an interrupted request
                // with no results, leads to leaving the app after the dialog.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Dialogs.showDialog(this,
                            "Разрешение",
                            "Без разрешения доступа к накопителю невозможно сделать требуемые фотографии.",
                            new Runnable() {
                                @Override
                                public void run() {
                                    exitApp();
                                }
                            });
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        int state = TaxiApplication.serverConnection.getHiringState();
        switch (state) {
            case 3:
                // upload photos
                if (!TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "";
                    updateView();
                    return;
                }
                Dialogs.showConfirmDialog(this, "Отмена регистрации",
                        "При отмене регистрации все данные будут сброшены, нужно будет снова подтвердить телефон и сделать фотографии. Отменить регистацию?", new Runnable() {
                            @Override
                            public void run() {
                                cancelRequest();
                            }
                        }, null);

                break;
            case 4:
                // wait for verification
                showExitDialog();
                break;
            case 5:
                goToStart();
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 32769:
                boolean success = resultCode == RESULT_OK;
                photoAdapter.onPhotoSaved(success);
                saveState();
                updateView();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
