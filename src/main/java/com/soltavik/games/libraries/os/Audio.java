package com.soltavik.games.libraries.os;

import android.content.Context;
import android.media.MediaPlayer;

public class Audio {

    public static void play(Context context, int resourceId){
        try {
            // create() returns an already prepared player
            MediaPlayer mediaPlayer = MediaPlayer.create(context, resourceId);
            mediaPlayer.setVolume(1, 1);
            // Released once played, so repeated sounds don't pile up players.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
