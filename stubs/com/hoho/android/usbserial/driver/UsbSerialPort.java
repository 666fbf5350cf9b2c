// Stand-in for usb-serial-for-android's port, which no registry here serves: a USB CDC serial port
// driven through the framework's UsbDeviceConnection.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbSerialPort {
    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final UsbInterface control;
    private final UsbInterface data;
    private UsbDeviceConnection connection;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;

    UsbSerialPort(UsbInterface control, UsbInterface data) {
        this.control = control;
        this.data = data;
    }

    /**
     * Opening twice is not caught here. The library's port throws IOException when it is already
     * open.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(control, true) || !connection.claimInterface(data, true)) {
            throw new IOException("Could not claim the port's interfaces");
        }
        UsbEndpoint readEndpoint = null;
        for (int i = 0; i < data.getEndpointCount(); i++) {
            UsbEndpoint endpoint = data.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = endpoint;
            } else {
                writeEndpoint = endpoint;
            }
        }
        if (readEndpoint == null || writeEndpoint == null) {
            throw new IOException("No bulk endpoints on the data interface");
        }
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, readEndpoint)) {
            throw new IOException("Could not initialise the read request");
        }
        this.connection = connection;
    }

    /**
     * No argument is checked here. For a rate of zero or below, and for unknown stop bits, parity
     * or data bits, the library's CDC port throws IllegalArgumentException. It also sends 1.5 stop
     * bits as 1, while this stub sends every stop-bit value other than 2 as 0.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // CDC line coding: the rate as 4 bytes little-endian, then the stop bits (0 is one, 2 is two),
        // the parity and the data bits.
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, control.getId(),
                lineCoding, lineCoding.length, CONTROL_TIMEOUT_MS) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) != src.length) {
            throw new IOException("Bulk write failed");
        }
    }

    public int read(byte[] dest, int timeout) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        if (!readRequest.queue(buffer)) {
            throw new IOException("Could not queue the read request");
        }
        try {
            if (connection.requestWait(timeout) != readRequest) {
                throw new IOException("Read request failed");
            }
        } catch (TimeoutException e) {
            // A cancelled request still comes back from requestWait; it is taken here so that the
            // next read can queue it again.
            readRequest.cancel();
            connection.requestWait();
            return 0;
        }
        return buffer.position();
    }

    public void close() throws IOException {
        readRequest.close();
        connection.releaseInterface(data);
        connection.releaseInterface(control);
        connection.close();
    }
}
