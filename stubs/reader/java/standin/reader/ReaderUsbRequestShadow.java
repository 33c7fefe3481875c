// A stand-in for the reader device, written for this project's tests and example: this shadow is
// its bulk IN side, so that a read ends with what has arrived, as a short USB packet would.
package standin.reader;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's request fills the whole buffer before it completes. This one (queue(ByteBuffer)
 * reaches it through the inherited shadow method) waits at most {@link #WAIT_MS} for bytes and
 * completes with what has come, possibly nothing. Once its reader is detached the request fails and
 * requestWait gives null, as for a device that is gone. Registered for all tests in
 * src/test/resources/robolectric.properties.
 */
@Implements(UsbRequest.class)
public class ReaderUsbRequestShadow extends ShadowUsbRequest {
    static final long WAIT_MS = 50;

    private volatile ReaderStandIn reader;

    @Implementation
    @Override
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        boolean initialized = super.initialize(connection, endpoint);
        if (initialized) reader = ReaderStandIn.requestInitialized(connection);
        return initialized;
    }

    @Implementation
    @Override
    protected boolean queue(ByteBuffer buffer, int length) {
        PipedInputStream in = ReflectionHelpers.getField(this, "incomingDataPipedInputStream");
        long end = System.nanoTime() + WAIT_MS * 1_000_000;
        try {
            while (in.available() == 0 && !gone() && System.nanoTime() < end) Thread.sleep(2);
            if (gone()) {
                // requestWait hands back this field: null tells the app that the transfer failed.
                ReflectionHelpers.setField(ShadowUsbRequest.class, this, "realUsbRequest", null);
                return false;
            }
            byte[] bytes = new byte[Math.min(in.available(), Math.min(length, buffer.remaining()))];
            for (int read = 0; read < bytes.length; ) read += in.read(bytes, read, bytes.length - read);
            buffer.put(bytes);
            return true;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private boolean gone() {
        ReaderStandIn r = reader;
        return r != null && !r.isAttached();
    }
}
