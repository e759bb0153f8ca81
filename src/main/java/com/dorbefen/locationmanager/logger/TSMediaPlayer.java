package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's debug sounds.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    /**
     * Plays the app's raw sound resource of the given name; nothing plays where the app has none.
     */
    public void debug(Context context, String name) {
        // getIdentifier gives 0 when the app has no raw resource of that name.
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resId == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, resId);
        // MediaPlayer.create gives null when the player cannot be prepared.
        if (player == null) {
            return;
        }
        // The listener is set before start, so even a very short sound releases its player.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
