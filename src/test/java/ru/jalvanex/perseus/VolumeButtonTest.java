/*
 * Tests that holding volume up starts recording on the native side and that letting go, or
 * unregistering the media session, stops it. A short press records nothing. Key events are fed
 * straight into the volume provider the service gave the framework session.
 */
package ru.jalvanex.perseus;

import static org.junit.Assert.assertEquals;

import android.media.VolumeProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeSide.ShadowPerseusService.class})
public class VolumeButtonTest {
    private PerseusService service;
    private VolumeProvider provider;

    @Before
    public void setUp() {
        NativeSide.calls.clear();
        service = Robolectric.buildService(PerseusService.class).create().get();
        service.registerMediaSession();
        // The system hands volume keys to the provider that the framework session was given.
        Object session = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mediaSession"), "session");
        provider = ReflectionHelpers.getField(session, "mVolumeProvider");
    }

    private void holdVolumeUp() throws InterruptedException {
        provider.onAdjustVolume(1);
        // Recording starts on another thread, so this polls up to 500 times at 10 ms, five seconds
        // in all, for the first native call.
        for (int i = 0; i < 500 && NativeSide.calls.isEmpty(); i++) Thread.sleep(10);
    }

    @Test
    public void holdStartsRecordingAndReleaseStopsIt() throws InterruptedException {
        holdVolumeUp();
        // Direction 0 is the release.
        provider.onAdjustVolume(0);
        assertEquals(Arrays.asList("onStartRecording", "onStopRecording"), NativeSide.calls);
    }

    @Test
    public void shortPressRecordsNothing() throws InterruptedException {
        provider.onAdjustVolume(1);
        provider.onAdjustVolume(0);
        // A second is left for any start the press had scheduled to show before the list is
        // checked.
        Thread.sleep(1000);
        assertEquals(Collections.emptyList(), NativeSide.calls);
    }

    @Test
    public void unregisterStopsRecording() throws InterruptedException {
        holdVolumeUp();
        service.unregisterMediaSession();
        assertEquals(Arrays.asList("onStartRecording", "onStopRecording"), NativeSide.calls);
    }
}
