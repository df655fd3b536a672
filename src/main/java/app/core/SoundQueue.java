/*
 * Plays short sounds strictly one after another. Items are either raw resources played by
 * MediaPlayer or file paths played by AudioFilePlayer. Queue and current item are guarded by the
 * queue's lock, and current stays non-null while something plays. Each completion clears current
 * and calls playNext, which starts the next item. Spoken text goes to a separate TextToSpeech
 * engine with its own queue.
 */
package app.core;

import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.util.ArrayList;

import app.audio.AudioFilePlayer;

public class SoundQueue {

    class SoundItem {
        public String path;
        public int resourceId;
    }

    /**
     * Non-null exactly while an item is playing; playNext only starts a new item when this is
     * null.
     */
    private SoundItem current;
    private MediaPlayer player;
    private ArrayList<SoundItem> queue = new ArrayList<>();

    private void playResource(int resourceId) {
        try {
            // Releasing first keeps at most one MediaPlayer alive.
            releasePlayer();
            player = MediaPlayer.create(TaxiApplication.getAppContext(), resourceId);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    synchronized (SoundQueue.this.queue) {
                        SoundQueue.this.current = null;
                    }
                    player.release();
                    SoundQueue.this.playNext();
                }
            });
            player.start();
        } catch (Exception e) {
            // A resource that cannot be created makes MediaPlayer.create return null, and the
            // resulting exception lands here.
            AppLog.error(TaxiApplication.class, e.toString());
            // A sound that cannot play is skipped, as if it had ended.
            this.current = null;
            playNext();
        }
    }

    private void playNext() {
        synchronized (this.queue) {
            // Extra calls while something plays do nothing, so callers may call it freely after
            // enqueuing.
            if (this.current == null && this.queue.size() != 0) {
                this.current = this.queue.remove(0);
                // An item with an empty path is a resource item; one with a path is a file.
                if (TextUtils.isEmpty(this.current.path)) {
                    playResource(this.current.resourceId);
                } else {
                    AudioFilePlayer.getInstance().play(this.current.path, new Runnable() {
                        public void run() {
                            synchronized (SoundQueue.this.queue) {
                                SoundQueue.this.current = null;
                            }
                            SoundQueue.this.playNext();
                        }
                    });
                }
            }
        }
    }

    /**
     * Adds under the lock, then tries to start playback in case nothing is playing.
     */
    void enqueue(SoundItem item) {
        synchronized (this.queue) {
            this.queue.add(item);
        }
        playNext();
    }

    public void play(int resourceId) {
        SoundItem item = new SoundItem();
        item.resourceId = resourceId;
        enqueue(item);
        playNext();
    }

    private TextToSpeech speech;

    /** Reads the text aloud after what is already being spoken; the engine starts on first use. */
    public void speak(final String text) {
        // The first call creates the engine. Its text is spoken in onInit after the language is
        // set to Russian; if initialisation fails, that text is dropped.
        if (speech == null) {
            speech = new TextToSpeech(TaxiApplication.getAppContext(), new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        speech.setLanguage(new java.util.Locale("ru", "RU"));
                        speech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
                    }
                }
            });
        } else
            speech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
    }

    public void playFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            SoundItem item = new SoundItem();
            item.path = filePath;
            enqueue(item);
            playNext();
        }
    }

    void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * A matching current item is stopped by releasing its player. Only the first matching queued
     * item is removed.
     */
    public void removeSound(int resourceId) {
        synchronized (this.queue) {
            if (this.current != null) {
                if (this.current.resourceId == resourceId) {
                    this.current = null;
                    releasePlayer();
                }
            }
            if (this.queue.size() != 0) {
                for (int i = 0; i < this.queue.size(); i++) {
                    if (this.queue.get(i).resourceId == resourceId) {
                        this.queue.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drops the queued items and current with the player, so the next play starts at once.
     */
    public void stopAll() {
        // Stops any file playback before clearing the queue under the lock.
        AudioFilePlayer.getInstance().stop();
        synchronized (this.queue) {
            this.queue.clear();
            this.current = null;
            releasePlayer();
        }
    }
}
