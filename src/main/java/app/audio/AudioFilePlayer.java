/*
 * A process-wide single player: play releases any sound still going, then prepares the file
 * synchronously and starts it; the completion listener or the catch releases the player before
 * calling onDone.
 */
package app.audio;

import android.media.MediaPlayer;

/**
 * Plays one sound file at a time; onDone runs when it ends or can't be played.
 */
public class AudioFilePlayer {

    private static final AudioFilePlayer instance = new AudioFilePlayer();
    private MediaPlayer player;

    public static AudioFilePlayer getInstance() {
        return instance;
    }

    public synchronized void play(String path, final Runnable onDone) {
        // Releasing first keeps at most one MediaPlayer alive; a sound cut short this way never
        // calls its onDone.
        stop();
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stop();
                    onDone.run();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            stop();
            onDone.run();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
