/*
 * Sets the host's music volume, initialises the SDK's audio manager with the application, and
 * prints the volume it reports at the start, after one step up and after two steps down. It then
 * prints five configuration type constants.
 */
package com.realsil.sdk.example;

import android.app.Application;
import android.media.AudioManager;

import com.realsil.sdk.bbpro.core.protocol.params.ConfigurationConfigType;
import com.realsil.sdk.core.media.RtkAudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's example: a caller's part of each job, run under Robolectric (the Android host here),
 * printing what comes back. Start it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void audio() {
        Application app = RuntimeEnvironment.getApplication();
        // The host's music volume starts at 7 of 15.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // getInstance is printed before initial so the output shows what it returns before setup,
        // while the instance used below is taken only after initial.
        System.out.println("[audio] instance before initial: " + RtkAudioManager.getInstance());
        RtkAudioManager.initial(app);
        RtkAudioManager audio = RtkAudioManager.getInstance();
        // Reads STREAM_MUSIC, the same stream set to 7 above, so the three prints can be compared
        // with that start.
        System.out.println("[audio] music volume: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.volumeUp();
        System.out.println("[audio] after volumeUp: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.volumeDown();
        audio.volumeDown();
        System.out.println("[audio] after volumeDown twice: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        System.out.println("[params] configuration types: LE_NAME=" + ConfigurationConfigType.LE_NAME
                + " BREDR_NAME=" + ConfigurationConfigType.BREDR_NAME + " AUDIO_LATENCY=" + ConfigurationConfigType.AUDIO_LATENCY
                + " SUPPORTED_CODES=" + ConfigurationConfigType.SUPPORTED_CODES + " RFD=" + ConfigurationConfigType.RFD);
    }
}
