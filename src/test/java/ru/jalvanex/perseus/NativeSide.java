/*
 * Records the native calls that PerseusService and PerseusActivity make, in call order.
 * Robolectric shadows replace those static native methods, and each one adds a label to one shared
 * list. Tests that name the shadows in @Config read that list and clear it.
 */
package ru.jalvanex.perseus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Qt application's native library, in tests: each native call is recorded in order. */
public class NativeSide {
    /**
     * A copy-on-write list, since a call can come from a worker thread while a test polls the
     * list, as VolumeButtonTest does. The list is static, so each test must clear it first.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implements(PerseusService.class)
    public static class ShadowPerseusService extends ShadowService {
        @Implementation
        public static void onBindClient() {
            calls.add("onBindClient");
        }

        @Implementation
        public static void onUnbindClient() {
            calls.add("onUnbindClient");
        }

        @Implementation
        public static void onStartRecording() {
            calls.add("onStartRecording");
        }

        @Implementation
        public static void onStopRecording() {
            calls.add("onStopRecording");
        }
    }

    @Implements(PerseusActivity.class)
    public static class ShadowPerseusActivity extends ShadowActivity {
        @Implementation
        public static void usbDeviceAttached(String deviceName) {
            calls.add("usbDeviceAttached " + deviceName);
        }

        @Implementation
        public static void usbDeviceDetached(String deviceName) {
            calls.add("usbDeviceDetached " + deviceName);
        }
    }
}
