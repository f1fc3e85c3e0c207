package com.garlevel.abdulwadood.hanif;

import android.content.Context;

/** The user's playback choices for the audio screens. */
public class PodcastPreferences {

    /** The app plays everything through the streaming MediaPlayer. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
