/*
 * Tests the PlatformDelegate under Robolectric. It parses launch links into typed parameter
 * objects chosen by their action, and transaction notifications from intent extras. It checks
 * device-bound encryption, where a key manager rebuilt from the saved key file still decrypts but
 * one built after reinitializing does not. It also checks that the test device is not reported as
 * rooted.
 */
package com.solrator.identityGuard.mobile.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solrator.identityGuard.mobile.crypto.android.DeviceKeyManager;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.InvalidLaunchLinkException;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformDelegateTest {

    private static LaunchUrlParams parse(String query) throws IdentityGuardMobileException {
        // Every link shares one scheme and host, so only the query varies between cases.
        return PlatformDelegate.parseLaunchUrl(new Intent(Intent.ACTION_VIEW, Uri.parse("igmobile://launch?" + query)));
    }

    /**
     * Only the exact exception class passes, not a subclass, so the two kinds of refusal are told
     * apart. fail throws an AssertionError, which is an Error and so escapes this catch.
     */
    private static void refused(Class<? extends Exception> type, String query) {
        try {
            parse(query);
            fail(query);
        } catch (Exception e) {
            assertEquals(query, type, e.getClass());
        }
    }

    @Test
    public void launchLinks() throws Exception {
        // Parameter values are URL-decoded, and the serial number loses its dash.
        ActivationLaunchUrlParams a = (ActivationLaunchUrlParams) parse(
                "action=activate&regurl=http%3A%2F%2F127.0.0.1%2Figst&regpwd=12345678&serialnum=12345-67890");
        assertEquals("igmobile", a.getScheme());
        assertEquals("activate", a.getAction());
        assertEquals("http://127.0.0.1/igst", a.getRegistrationUrl());
        assertEquals("12345678", a.getRegistrationPassword());
        assertEquals("1234567890", a.getSerialNumber());

        // "E%2B1" decodes to "E+1", so an escaped plus sign must survive decoding as a plus.
        OfflineTransactionUrlParams t = (OfflineTransactionUrlParams) parse("action=trans&enc=E%2B1&mac=M1&sn=12345-67890&v=2");
        assertEquals(Arrays.asList("trans", "E+1", "M1", "1234567890", "2"),
                Arrays.asList(t.getAction(), t.getEncryptedMessage(), t.getMac(), t.getSerialNumber(), t.getVersion()));

        SecureOfflineActivationUrlParams s = (SecureOfflineActivationUrlParams) parse("action=secactivate&enc=E2&mac=M2&v=1");
        assertEquals(Arrays.asList("secactivate", "E2", "M2", "1"),
                Arrays.asList(s.getAction(), s.getEncryptedMessage(), s.getMac(), s.getVersion()));

        // An action with no specific type yields the base parameter class.
        LaunchUrlParams other = parse("action=open");
        assertEquals(LaunchUrlParams.class, other.getClass());
        assertEquals("open", other.getAction());

        // Each of these lacks one required parameter: the serial, the MAC, the version, or the
        // action itself.
        refused(InvalidLaunchLinkException.class, "action=activate&regurl=http%3A%2F%2F127.0.0.1&regpwd=12345678");
        refused(InvalidLaunchLinkException.class, "action=trans&enc=E&sn=1234567890&v=2");
        refused(InvalidLaunchLinkException.class, "action=secactivate&enc=E&mac=M");
        refused(InvalidLaunchLinkException.class, "regpwd=12345678");
        // Every parameter is present here, but the 7-digit password is refused with the general
        // SDK exception rather than the invalid-link one.
        refused(IdentityGuardMobileException.class,
                "action=activate&regurl=http%3A%2F%2F127.0.0.1&regpwd=1234567&serialnum=1234567890");
    }

    @Test
    public void transactionNotifications() throws Exception {
        Intent intent = new Intent().putExtra("instanceid", "inst-1").putExtra("txnid", "txn-9");
        TransactionNotificationParams p = PlatformDelegate.parseTransactionNotification(intent);
        assertEquals("inst-1", p.getInstanceId());
        assertEquals("txn-9", p.getTransactionId());

        Intent[] bad = { new Intent(), new Intent().putExtra("txnid", "txn-9"),
                new Intent().putExtra("instanceid", "inst-1").putExtra("txnid", " ") };
        for (Intent i : bad) {
            try {
                PlatformDelegate.parseTransactionNotification(i);
                fail();
            } catch (IdentityGuardMobileException expected) {
            }
        }
    }

    /** Drops the key managers held in memory, so that the next use builds one from the saved key file. */
    private static void forgetKeyManager() throws Exception {
        // Both the static singleton and the delegate's cached reference are cleared. If either
        // were left, the old key manager would be reused instead of being rebuilt from the file.
        Field f = DeviceKeyManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        f = PlatformDelegate.class.getDeclaredField("deviceKeyManager");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static boolean decryptsTo(Context c, byte[] encrypted, byte[] data) {
        try {
            return Arrays.equals(data, PlatformDelegate.decryptData(c, encrypted));
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Test
    public void deviceBoundEncryption() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        forgetKeyManager();
        byte[] data = "a token seed".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = PlatformDelegate.encryptData(c, data);
        // The bytes after the first 16 must differ from the plain data.
        assertFalse(Arrays.equals(data, Arrays.copyOfRange(encrypted, 16, encrypted.length)));
        assertArrayEquals(data, PlatformDelegate.decryptData(c, encrypted));

        forgetKeyManager();
        // With the managers forgotten, decryption only succeeds if the key is rebuilt from the
        // saved key file.
        assertArrayEquals(data, PlatformDelegate.decryptData(c, encrypted));

        byte[] other = "another seed".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(other, PlatformDelegate.decryptData(c, PlatformDelegate.encryptData(c, other)));
        byte[] tampered = encrypted.clone();
        // Flipping one bit in the fourth byte must cause either an exception or different output.
        tampered[3] ^= 1;
        assertFalse(decryptsTo(c, tampered, data));

        // A new key file gives a new key: what the old one encrypted no longer comes back.
        DeviceKeyManager.reinit();
        // The managers are forgotten again so that the next use loads the new key file rather than
        // the cached key.
        forgetKeyManager();
        assertFalse(decryptsTo(c, encrypted, data));
    }

    @Test
    public void deviceIsNotRooted() {
        assertFalse(PlatformDelegate.isDeviceRooted());
    }
}
