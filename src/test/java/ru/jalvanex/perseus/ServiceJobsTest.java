/*
 * Tests three jobs of PerseusService: vibration, a Wi-Fi lock counted by acquires, and logging the
 * addresses of networks that come up. Each test builds a fresh service through onCreate and reads
 * the results from Robolectric's shadows of the system services.
 */
package ru.jalvanex.perseus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private PerseusService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(PerseusService.class).create().get();
    }

    @Test
    public void vibratesForTheGivenTime() {
        service.vibrate(300);
        assertEquals(300, shadowOf(service.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void wifiLockIsHeldUntilEachAcquireIsReleased() {
        service.acquireWifi();
        service.acquireWifi();
        // Two acquires and one release leave the lock held, so releases are counted against
        // acquires. Only the second release drops it.
        service.releaseWifi();
        // The lock is a private field of the service, read by reflection.
        WifiManager.WifiLock lock = ReflectionHelpers.getField(service, "wifiLock");
        assertTrue(lock.isHeld());
        service.releaseWifi();
        assertFalse(lock.isHeld());
    }

    @Test
    public void logsTheAddressesOfNetworksWithCapabilities() {
        ShadowConnectivityManager connectivity = shadowOf(service.getSystemService(ConnectivityManager.class));
        Network withCapabilities = ShadowNetwork.newInstance(1);
        Network withoutCapabilities = ShadowNetwork.newInstance(2);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addLinkAddress(new LinkAddress("127.0.0.2/8"));
        linkProperties.addLinkAddress(new LinkAddress("fe80::1/64"));
        connectivity.setLinkProperties(withCapabilities, linkProperties);
        connectivity.setLinkProperties(withoutCapabilities, linkProperties);
        connectivity.setNetworkCapabilities(withCapabilities, ShadowNetworkCapabilities.newInstance());

        // Calls every callback the service registered, as the system would when each network
        // appears.
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(withCapabilities);
            callback.onAvailable(withoutCapabilities);
        }

        // The tag is matched exactly, trailing space included.
        List<String> lines = ShadowLog.getLogsForTag("perseus ").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("NETWORK ADDRESS")).collect(Collectors.toList());
        assertEquals(Arrays.asList("NETWORK ADDRESS /127.0.0.2", "NETWORK ADDRESS /fe80:0:0:0:0:0:0:1"), lines);
    }
}
