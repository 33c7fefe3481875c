package jp.co.galmemex.biz.util.extensions.asreader;

import static org.junit.Assert.*;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    @Test
    public void bindAndHandshakeWithNoReader() throws Exception {
        MainService service = Robolectric.buildService(MainService.class).create().get();
        ExternalServiceStub stub = (ExternalServiceStub) service.onBind(new Intent());
        stub.handshake();
        assertEquals(Boolean.FALSE, stub.call("isOpened"));
        assertEquals("1.0.1_r2015", stub.call("getVersion"));
    }
}
