/*
 * Drives the PinManager module through a fresh ReactHost per test, reading results from the first
 * element of each call's array. The saved value lives in the activity's private preferences under
 * "hashedPin", which one test reads and writes directly to check the stored form.
 */
package hr.in2.nlb.mskladi.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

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
    public void pinIsSavedSaltedAndOlderHashesStillCheck() throws Exception {
        // Hex text named as the plain SHA-256 of "1234"; stored directly, it must still be
        // accepted for that PIN.
        String sha256Of1234 = "03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4";
        SharedPreferences prefs = host.activity.getPreferences(Context.MODE_PRIVATE);
        prefs.edit().putString("hashedPin", sha256Of1234).commit();
        assertEquals("pin_ok", host.call("PinManager", "checkPin", "1234")[0]);

        // A new save must not contain that plain hash, and saving the same PIN twice gives two
        // different stored values.
        host.call("PinManager", "setNewPin", "1234");
        String saved = prefs.getString("hashedPin", null);
        assertFalse(saved.contains(sha256Of1234));
        host.call("PinManager", "setNewPin", "1234");
        assertNotEquals(saved, prefs.getString("hashedPin", null));
        // The latest salted value still checks for the right PIN and fails for a neighbouring one.
        assertEquals("pin_ok", host.call("PinManager", "checkPin", "1234")[0]);
        assertEquals("pin_error", host.call("PinManager", "checkPin", "1235")[0]);
    }

    @Test
    public void noSavedPin() throws Exception {
        // With nothing saved, checking any PIN gives no_pin.
        assertEquals("no_pin", host.call("PinManager", "checkPin", "1234")[0]);
    }
}
