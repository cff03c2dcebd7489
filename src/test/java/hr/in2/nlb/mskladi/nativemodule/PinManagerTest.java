package hr.in2.nlb.mskladi.nativemodule;

import static org.junit.Assert.assertEquals;

import hr.in2.nlb.mskladi.example.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinManagerTest {

    private final ReactHost host = new ReactHost();

    @Test
    public void savedPinChecksOk() throws Exception {
        assertEquals("pinSaved", host.call("PinManager", "setNewPin", "1234")[0]);
        assertEquals("pin_ok", host.call("PinManager", "checkPin", "1234")[0]);
    }

    @Test
    public void wrongPinIsAnError() throws Exception {
        host.call("PinManager", "setNewPin", "1234");
        assertEquals("pin_error", host.call("PinManager", "checkPin", "4321")[0]);
    }

    @Test
    public void noSavedPin() throws Exception {
        assertEquals("no_pin", host.call("PinManager", "checkPin", "1234")[0]);
    }
}
