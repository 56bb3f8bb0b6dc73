package com.realsil.sdk.core.media;

import android.content.Context;
import android.media.AudioManager;

public class RtkAudioManager {

    private static RtkAudioManager instance;
    private AudioManager audioManager;
    private Context mContext;

    private RtkAudioManager(Context context) {
        // Keeping the application context means the process-wide singleton never holds an Activity
        // alive.
        this.mContext = context.getApplicationContext();
        initialize();
    }

    /**
     * This returns null until initial has been called.
     */
    public static RtkAudioManager getInstance() {
        return instance;
    }

    public static void initial(Context context) {
        if (instance == null) {
            synchronized (RtkAudioManager.class) {
                // The second null check inside the lock makes concurrent first calls build only
                // one instance. Later calls keep the first context and ignore their own.
                if (instance == null) {
                    instance = new RtkAudioManager(context);
                }
            }
        }
    }

    private void initialize() {
        if (audioManager == null) {
            audioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Get the volume of the given stream
     *
     * @param streamType the audio stream type
     * @return the stream volume, or -1 if no AudioManager is available
     */
    public int getStreamVolume(int streamType) {
        if (audioManager != null) {
            return audioManager.getStreamVolume(streamType);
        }
        // Real stream volumes are never negative, so -1 marks a missing AudioManager.
        return -1;
    }

    /**
     * Raise the music stream volume, FLAG_SHOW_UI shows the volume panel
     *
     * @return true if the volume was adjusted
     */
    public boolean volumeUp() {
        if (audioManager != null) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

            return true;
        }
        return false;
    }

    /**
     * Lower the music stream volume, FLAG_SHOW_UI shows the volume panel
     *
     * @return true if the volume was adjusted
     */
    public boolean volumeDown() {
        if (audioManager != null) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

            return true;
        }
        return false;
    }

}
