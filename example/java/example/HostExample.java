/*
 * Runs one session of the host app end to end under Robolectric. A ReaderStandIn is attached,
 * MainService is created, and the test drives it through the ExternalServiceStub that onBind
 * returns. The stub's events are appended to a list, and event() prints them in arrival order,
 * blocking until a new one comes. call() prints each call's arguments and its answer. The steps
 * must run in order: the first event and the reader's start-up log are awaited before the
 * handshake, and each scan waits until the reader is decoding.
 */
package example;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.brinelin.asreader.Await;
import jp.co.brinelin.asreader.barcodemanager.define.Symbology;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.util.extensions.asreader.MainService;
import standin.reader.ReaderStandIn;

/**
 * The host app's part, once, under Robolectric: a reader is plugged in, the host binds the
 * extension, handshakes and calls its functions by name, and prints each call with its answer and
 * each event with its payload. Started by the README's second command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Filled by the stub's event listener with "name payload" strings; printed counts how many of
     * them event() has shown.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ExternalServiceStub stub;

    /**
     * Builds one line, so call("setDecodeMode", 1) prints "call  setDecodeMode(1) -> " and then
     * the answer; a CallException prints "error: " and its message instead of failing the test.
     */
    private void call(String name, Object... args) {
        StringBuilder line = new StringBuilder("call  " + name + "(");
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        line.append(") -> ");
        try {
            line.append(stub.call(name, args));
        } catch (ExternalServiceStub.CallException e) {
            line.append("error: ").append(e.getMessage());
        }
        System.out.println(line);
    }

    /** Waits for the extension's next event and prints it. */
    private void event() {
        // Copied to a local because the lambda needs an effectively final value; if several events
        // are already queued, this returns at once and prints the oldest unprinted one.
        int seen = printed;
        Await.until("an event", () -> events.size() > seen);
        System.out.println("event " + events.get(printed++));
    }

    /**
     * Index of the next event to print.
     */
    private int printed = 0;

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ReaderStandIn reader = new ReaderStandIn(app);
        System.out.println("reader plugged in");
        reader.attach();

        Intent intent = new Intent(app, MainService.class);
        MainService service = Robolectric.buildService(MainService.class, intent).create().get();
        stub = (ExternalServiceStub) service.onBind(intent);
        // Set before the first wait, so the first event is recorded rather than lost.
        stub.setEventListener(event -> events.add(event.getName() + " " + event.getPayload()));
        event();
        // The extension asks the reader for its code ID and format settings once connected.
        Await.until("the reader's start-up", () -> ShadowLog.getLogsForTag("AsReaderExtension").stream()
                .anyMatch(log -> log.msg.startsWith("onBarcodeManagerStandByReady")));
        stub.handshake();
        System.out.println("handshake done");

        call("getVersion");
        call("isOpened");
        call("setDecodeMode", 1);
        call("setReaderSettings", 1, 0, 1, 1);
        call("startReadBarcode");
        // The scan is made only once the reader reports decoding.
        Await.until("decoding", reader::isDecoding);
        System.out.println("reader scans Code 128 \"4901234567894\"");
        reader.scan(Symbology.CODE_128, "4901234567894");
        event();
        // Decoding is started again before the second scan, and the code waits for it as before.
        call("startReadBarcode");
        Await.until("decoding", reader::isDecoding);
        System.out.println("reader scans QR code \"HELLO-QR\"");
        reader.scan(Symbology.QR_CODE, "HELLO-QR");
        event();
        call("stopReadBarcode");

        System.out.println("reader reports its battery: 3.9 of 3.4..4.2 (as 39, 34, 42)");
        reader.reportBattery(39, 34, 42);
        // getBattery answers -1 until the reader's report has been handled, so this wait makes the
        // next call print the reported level.
        Await.until("the battery level", () -> service.getBattery() != -1);
        call("getBattery");

        call("setTriggerMode", 1);
        System.out.println("reader's trigger pressed");
        // Each press and release with trigger mode 1 is followed by a wait for its event.
        reader.pressTrigger();
        event();
        System.out.println("reader's trigger released");
        reader.releaseTrigger();
        event();
        call("setTriggerMode", 5);

        System.out.println("reader unplugged");
        reader.detach();
        // Detaching is expected to produce an event, and isOpen is asked only after it.
        event();
        call("isOpened");
        service.onUnbind(intent);
        System.out.println("unbound");
    }
}
