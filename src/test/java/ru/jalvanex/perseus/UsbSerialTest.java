/*
 * Tests the USB serial path of PerseusService against devices added to Robolectric's USB manager.
 * It covers the port names getDeviceList gives, how deviceOpen hands out ids, the line coding
 * deviceSetParams sends, reads, writes, closing, lock order between open and close, and attach and
 * detach broadcasts. A port is named by its device path plus a bracketed index and can be opened
 * only after the list has been read.
 */
package ru.jalvanex.perseus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeSide.ShadowPerseusService.class, NativeSide.ShadowPerseusActivity.class,
        UsbSerialTest.ShadowControlTransfers.class})
public class UsbSerialTest {
    private static final String NAME = "/dev/bus/usb/001/002";

    /** Keeps the last control request, which ShadowUsbDeviceConnection drops. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowControlTransfers extends ShadowUsbDeviceConnection {
        /**
         * These are static so tests can read them without the shadow instance. Each control
         * transfer overwrites both, and they are not reset between tests.
         */
        static int request;
        static byte[] data;

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            ShadowControlTransfers.request = request;
            data = Arrays.copyOf(buffer, length);
            // Returning the length reports success. The port treats only a negative result as
            // failure.
            return length;
        }
    }

    private PerseusService service;

    @Before
    public void setUp() {
        NativeSide.calls.clear();
        // The service's manager is static. Clearing it makes addDevice work on the manager this
        // test's service sets up when created, not one left over from an earlier test.
        PerseusService.usbManager = null;
        service = Robolectric.buildService(PerseusService.class).create().get();
    }

    private static UsbInterface usbInterface(int id, int interfaceClass) {
        // Each interface gets a bulk IN and a bulk OUT endpoint of 64 bytes, both numbered id + 1.
        // Interface 0, for example, gets 0x81 and 0x01.
        UsbInterface usbInterface = new UsbInterface(id, 0, null, interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | (id + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(id + 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        return usbInterface;
    }

    private static UsbDevice addDevice(String name, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, 1, 2, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        // true grants the app permission for the device, so it can be opened.
        shadowOf(PerseusService.usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private int openSerialDevice() {
        // A communication interface just before the data interface gives a single port, [0], whose
        // line coding goes to interface 0.
        addDevice(NAME, usbInterface(0, UsbConstants.USB_CLASS_COMM), usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA));
        service.getDeviceList();
        return service.deviceOpen(NAME + " [0]");
    }

    private ShadowUsbDeviceConnection connection(int id) {
        return shadowOf(service.fileDescriptorMap.get(id).conn);
    }

    @Test
    public void listsEachPortOfEachSerialDevice() {
        assertEquals(0, service.getDeviceList().length);
        addDevice(NAME, usbInterface(0, UsbConstants.USB_CLASS_CDC_DATA), usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA));
        // A HID-only device has no CDC data interface, so the prober gives no driver and the
        // device is left out.
        addDevice("/dev/bus/usb/001/003", usbInterface(0, UsbConstants.USB_CLASS_HID));
        assertEquals(Arrays.asList(NAME + " [0]", NAME + " [1]"), Arrays.asList(service.getDeviceList()));
    }

    @Test
    public void opensEachListedPortOnce() {
        addDevice(NAME, usbInterface(0, UsbConstants.USB_CLASS_CDC_DATA), usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA));
        assertEquals("before the list is read", -1, service.deviceOpen(NAME + " [0]"));
        service.getDeviceList();
        // Ids start at 1 and rise with each open. Reopening an open name, or asking for an index
        // past the device's two ports, gives -1.
        assertEquals(1, service.deviceOpen(NAME + " [0]"));
        assertEquals(-1, service.deviceOpen(NAME + " [0]"));
        assertEquals(-1, service.deviceOpen(NAME + " [2]"));
        assertEquals(2, service.deviceOpen(NAME + " [1]"));
    }

    @Test
    public void setsLineCoding() {
        int id = openSerialDevice();
        assertTrue(service.deviceSetParams(id, 115200));
        // 0x20 is the CDC SET_LINE_CODING request. 115200 is 0x0001C200, which gives the bytes 00
        // C2 01 00 below.
        assertEquals(0x20, ShadowControlTransfers.request);
        // 115200 little-endian, 1 stop bit, no parity, 8 data bits
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8}, ShadowControlTransfers.data);
        // An id that was never opened gives false rather than an exception.
        assertFalse(service.deviceSetParams(id + 1, 9600));
    }

    @Test
    public void writesToTheDevice() throws Exception {
        int id = openSerialDevice();
        assertEquals(3, service.deviceWrite(id, new byte[] {1, 2, 3}));
        byte[] sent = new byte[3];
        connection(id).readOutgoingData(sent);
        assertArrayEquals(new byte[] {1, 2, 3}, sent);
        assertEquals(-1, service.deviceWrite(id + 1, new byte[] {1}));
    }

    @Test
    public void readsFromTheDevice() {
        int id = openSerialDevice();
        connection(id).writeIncomingData(new byte[] {4, 5, 6});
        byte[] buffer = new byte[3];
        assertEquals(3, service.deviceRead(id, buffer));
        assertArrayEquals(new byte[] {4, 5, 6}, buffer);
        assertEquals(-1, service.deviceRead(id + 1, buffer));
    }

    @Test
    public void closeFreesTheIdAndTheName() {
        int id = openSerialDevice();
        // The first close gives 0 and frees the id, so a second close or a write on that id gives
        // -1.
        assertEquals(0, service.deviceClose(id));
        assertEquals(-1, service.deviceClose(id));
        assertEquals(-1, service.deviceWrite(id, new byte[] {1}));
        // The name is free again, but ids are not reused: the reopen gets 2.
        assertEquals(2, service.deviceOpen(NAME + " [0]"));
    }

    @Test
    public void closeWaitsWhileAnOpenHoldsTheNames() throws Exception {
        int id = openSerialDevice();
        Thread closer = new Thread(() -> service.deviceClose(id));
        Thread setter = new Thread(() -> service.deviceSetParams(id, 9600));
        // deviceOpen holds the names, then takes the ids: a close must not hold the ids meanwhile.
        synchronized (service.openedFileDescriptorSet) {
            closer.start();
            // BLOCKED means the closer is waiting for a monitor, here the one this thread holds.
            // So the closer is stuck inside deviceClose before the setter starts.
            while (closer.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            setter.start();
            // If the closer held the ids while it waited, the setter would block too and still be
            // alive after two seconds.
            setter.join(2000);
            assertFalse(setter.isAlive());
        }
        closer.join();
        // Once the names are let go, the close completes and the id can no longer write.
        assertEquals(-1, service.deviceWrite(id, new byte[] {1}));
    }

    @Test
    public void attachAndDetachReachTheActivity() {
        UsbDevice device = addDevice(NAME, usbInterface(0, UsbConstants.USB_CLASS_CDC_DATA));
        for (String action : new String[] {UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED}) {
            // Each broadcast carries the device, and the matching native call receives that
            // device's name.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        }
        // Broadcasts are delivered on the main looper, so the looper is run until idle before the
        // calls are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("usbDeviceAttached " + NAME, "usbDeviceDetached " + NAME), NativeSide.calls);
    }
}
