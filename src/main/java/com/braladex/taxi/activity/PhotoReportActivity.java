/*
 * Shows the current photo report's photos and uploads them to the server in chunks, with one chunk
 * in flight at a time. Pressing send starts the static PhotoCache at photo 0, offset 0. Each
 * server reply to a chunk goes through onDataChanged into onChunkReceived, which asks sendFrom for
 * the next chunk until every photo is read; then the order manager is unlocked and the report
 * marked Sent. Because the cache and reportId are static, upload progress outlives the activity
 * instance, and onResume resends the pending chunk. updateViews derives panel visibility and
 * progress from the cache state and the report's reportState.
 */
package com.braladex.taxi.activity;

import app.core.PhotoReport;
import app.core.TaxiApplication;
import app.util.Dialogs;
import app.messages.BaseNode;
import app.messages.StringFieldResponse;
import app.net.BaseListActivity;
import com.braladex.taxi.R;
import app.xml.XmlUtils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Element;

public class PhotoReportActivity extends BaseListActivity {

    ListView photoList;
    TextView titleView;
    TextView subtitleView;
    Button sendButton;
    ProgressBar progressBar;
    View readyPanel;
    View sendingPanel;
    View sendPanel;
    View sentPanel;
    PhotoReportAdapter adapter;

    /**
     * Returned by getPermittedKeys; filled once in onCreate.
     */
    HashSet<Integer> permittedKeys = new HashSet<>();

    static int reportId;    // id отчёта, для которого загружены фото
    /**
     * Static so the loaded photo items and upload position survive recreation of the activity; it
     * is reloaded only when the current report's id differs from reportId.
     */
    static PhotoCache cache = new PhotoCache();
    /**
     * None allows a new send, Sending means a chunk is awaiting its reply, and Sent is set once
     * the last photo yields no more chunks.
     */
    enum SendState {
        None,
        Sending,
        Sent
    }

    static class PhotoCache {
        static ArrayList<PhotoReportAdapter.PhotoReportItem> photos;
        /**
         * Index and offset of the chunk last sent and not yet answered; a reply is acted on only
         * if it matches both.
         */
        static int currentIndex;
        static int currentOffset;
        static SendState state = SendState.None;

        /**
         * Replaces the items for a new report and clears any send state, so an upload begun for
         * the previous report does not continue.
         */
        public void load(ArrayList<PhotoReport.Photo> reports) {
            photos = null;
            state = SendState.None;
            photos = new ArrayList<>();
            for (PhotoReport.Photo item : reports) {
                photos.add(new PhotoReportAdapter.PhotoReportItem(item));
            }
        }

        /**
         * Handles the server reply to one chunk. The reply carries ReportId, PhotoNum and Offset;
         * a parse, cast or send failure is logged and sets the state back to None, so the send
         * panel shows again.
         */
        private void onChunkReceived(BaseNode node) {
            try {
                StringFieldResponse resp = (StringFieldResponse) node;
                Element el = XmlUtils.parseRootElement(resp.value);
                int reportId = XmlUtils.getRequiredIntAttribute(el, "ReportId");
                int photoNum =  XmlUtils.getRequiredIntAttribute(el, "PhotoNum");
                int offset =  XmlUtils.getRequiredIntAttribute(el, "Offset");
                // Replies for another report or position are dropped without changing state, such
                // as a second reply to a chunk that resume sent again. Example: with currentIndex
                // 1 and currentOffset 262144, a reply for photo 1 at offset 262144 sends the chunk
                // at 393216.
                if (photoNum > photos.size())
                    return;
                PhotoReportAdapter.PhotoReportItem current = photos.get(photoNum);
                if (reportId != current.getReport().report.id)
                    return;
                if (photoNum != currentIndex || offset != currentOffset)
                    return;
                // следующий кусок начинается через 128 КБ
                sendFrom(photoNum, (int) (offset + 131072L));

            } catch (Exception e) {
                Dialogs.logError(e.getMessage());
                state = SendState.None;
            }
        }

        /**
         * A null chunk ends the current photo, so sending moves to offset 0 of the next one; past
         * the last photo the upload finishes instead. The position is stored before sendChunk so
         * the reply can be matched, and the photo's full length goes with each chunk.
         */
        void sendFrom(int photoIndex, int offset) {
            PhotoReportAdapter.PhotoReportItem current = photoAt(photoIndex);
            byte[] chunk = current.readChunk(offset);
            if (chunk == null) {
                photoIndex++;
                if (photoIndex >= photos.size()) {
                    TaxiApplication.showMessage("Отчёт передан, ожидайте решения диспетчера");
                    // Unlocks the order manager once every photo has been passed through.
                    TaxiApplication.orderManager.setLocked(false);
                    state = SendState.Sent;
                    return;
                }
                current = photoAt(photoIndex);
                offset = 0;
                chunk = current.readChunk(offset);
            }
            currentIndex = photoIndex;
            currentOffset = offset;
            int reportId = current.getReport().report.id;
            TaxiApplication.orderManager.sendChunk(reportId, photoIndex, (int) current.length(),
                    offset, chunk);
        }

        public void start() {
            state = SendState.Sending;
            currentIndex = 0;
            currentOffset = 0;
            sendFrom(0, 0);
        }

        /**
         * Resends the chunk at the stored position when an upload was interrupted, for example by
         * the activity pausing; the position check in onChunkReceived keeps a duplicate reply from
         * advancing twice.
         */
        public void resume() {
            if (state == SendState.Sending) {
                sendFrom(currentIndex, currentOffset);
            }
        }

        PhotoReportAdapter.PhotoReportItem photoAt(int i) {
            return photos.get(i);
        }

        /**
         * Adds the whole lengths of photos before currentIndex plus currentOffset of the current
         * one, so the chunk still awaiting a reply is not counted. Example: lengths 300000 and
         * 200000, currentIndex 1 and currentOffset 131072 give 431072.
         */
        public int getSentBytes() {
            long total = 0;
            int i = 0;
            for ( ; i < photos.size(); i++) {
                if (currentIndex <= i) {
                    total += currentOffset;
                    break;
                } else {
                    total += photos.get(i).length();
                }
            }
            // Narrowed to int because ProgressBar takes int values.
            return (int) total;
        }

        public int getTotalBytes() {
            long total = 0;
            for (PhotoReportAdapter.PhotoReportItem r : photos)
                total += r.length();
            return (int)total;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_report);
        // Without a report there is nothing to show, so the screen closes through the base back
        // handling, which this class's own onBackPressed blocks.
        if (currentReport() == null) {
            super.onBackPressed();
            return;
        }
        photoList = (ListView) findViewById(R.id.photo_list);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        sendButton = (Button) findViewById(R.id.send_button);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        sendingPanel = findViewById(R.id.sending_panel);
        readyPanel = findViewById(R.id.ready_panel);
        sendPanel = findViewById(R.id.send_panel);
        sentPanel = findViewById(R.id.sent_panel);

        titleView.setText(currentReport().name);
        subtitleView.setText(currentReport().description);

        // Only a different report resets the cache; returning to the same report keeps the loaded
        // items and any upload in progress.
        if (reportId != currentReport().id) {
            PhotoReportAdapter.PhotoReportItem.deleteStalePhotos();
            reportId = currentReport().id;
            cache.load(currentReport().photos);
        }
        adapter = new PhotoReportAdapter(this, cache.photos);
        photoList.setAdapter(adapter);

        permittedKeys.add(8);
        permittedKeys.add(7);
        permittedKeys.add(2);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Panels are refreshed first; the upload starts only when every photo has a file.
                updateViews();
                if (!allPhotosReady())
                    return;
                cache.start();
            }
        });
        updateViews();
    }

    @Override
    protected HashSet<Integer> getPermittedKeys() {
        return permittedKeys;
    }

    public boolean allPhotosReady() {
        for (PhotoReportAdapter.PhotoReportItem item : cache.photos) {
            if (!item.hasFile())
                return false;
        }
        return true;
    }

    @Override
    public void onDataChanged(BaseNode node) {
        super.onDataChanged(node);
        // Type 2 clears the send state, type 81 is handled as a chunk reply, and type 9 closes the
        // screen when the report is gone or its photo count no longer matches the loaded items.
        switch (node.type) {
            case 2:
                cache.state = SendState.None;
                updateViews();
                break;
            case 81:
                cache.onChunkReceived(node);
                updateViews();
                break;
            case 9:
                if (currentReport() == null || currentReport().photos.size() != cache.photos.size()) {
                    leaveWithoutReport();
                } else {
                    updateViews();
                }
                break;
        }
    }

    @Override
    public boolean onNodeError(BaseNode node) {
        // A failed chunk request ends the upload so the send panel returns; the base class still
        // receives the error.
        if (node.type == 81) {
            cache.state = SendState.None;
            updateViews();
        }
        return super.onNodeError(node);
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateViews();
        // Runs after updateViews, so the panels show the cached state before the pending chunk is
        // sent again.
        cache.resume();
    }

    @Override
    public void onBackPressed() {
        // Back is blocked; leaveWithoutReport exits through the base handler instead.
        TaxiApplication.showMessage("Заполните и отправьте отчет");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 32769:
                // Tells the adapter whether the started activity returned RESULT_OK, then
                // refreshes the panels, since the send panel depends on all photos having files.
                adapter.onPhotoSaved(resultCode == RESULT_OK);
                updateViews();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // An empty result counts as a denial; the dialog's callback closes the screen.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Dialogs.showDialog(this, "Разрешение", "Без разрешения доступа к накопителю невозможно сформировать отчет.",
                        new Runnable() {
                            @Override
                            public void run() {
                                closeScreen();
                            }
                        });
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void updateViews() {
        // If the global report changed since the cache was loaded, the shown photos belong to
        // another report, so the screen is left.
        if (reportId != currentReport().id) {
            leaveWithoutReport();
            return;
        }
        // Example: state None, all files present and reportState 1 show the send and ready panels
        // and hide the sending panel; once Sending, only the sending panel stays visible among
        // these.
        sendPanel.setVisibility(allPhotosReady() && cache.state == SendState.None
                && currentReport().reportState == 1 ? View.VISIBLE: View.GONE);
        sendingPanel.setVisibility(cache.state != SendState.None
                && currentReport().reportState == 1 ? View.VISIBLE : View.GONE);
        sentPanel.setVisibility(currentReport().reportState == 2 ? View.VISIBLE : View.GONE);
        readyPanel.setVisibility(currentReport().reportState == 1
                && cache.state == SendState.None ? View.VISIBLE : View.GONE);
        updateProgress();
    }

    private void updateProgress() {
        // Progress is left untouched while no upload is active.
        if (cache.state == SendState.None)
            return;
        progressBar.setMax(cache.getTotalBytes());
        progressBar.setProgress(cache.getSentBytes());
    }

    void leaveWithoutReport() {
        // Calls deleteStalePhotos, then exits through the base back handler, bypassing this
        // class's blocked onBackPressed.
        PhotoReportAdapter.PhotoReportItem.deleteStalePhotos();
        super.onBackPressed();
    }

    PhotoReport currentReport() {
        // Read on every call, so a report replaced in the global order state is seen at once by
        // updateViews.
        return TaxiApplication.orderState.photoReport;
    }
}
