/*
 * Checks that RtkAudioManager has no instance before initial, reads the music volume the system
 * AudioManager holds, and moves it by one step per volumeUp or volumeDown.
 */
package com.realsil.sdk.core.media;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RtkAudioManagerTest {

    @Test
    public void volumeUpAndDownMoveTheMusicVolume() {
        assertNull(RtkAudioManager.getInstance());
        RtkAudioManager.initial(RuntimeEnvironment.getApplication());
        RtkAudioManager audio = RtkAudioManager.getInstance();
        AudioManager system = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        system.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(audio.volumeUp());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(audio.volumeDown());
        assertTrue(audio.volumeDown());
        // Reading back through the system service shows the change reached AudioManager: 5, up to
        // 6, then down twice to 4.
        assertEquals(4, system.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
