/*
 * Checks that identities and transactions survive the EncodingUtils encode-then-decode round trip
 * field by field. It also checks that strings in neither format are refused with
 * IllegalArgumentException.
 */
package com.solrator.identityGuard.mobile.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodingUtilsTest {

    private static TransactionDetail detail(String name, String value) {
        TransactionDetail d = new TransactionDetail();
        d.setDetail(name);
        d.setValue(value);
        return d;
    }

    @Test
    public void identityKeepsEveryField() {
        Identity in = new Identity();
        in.setIdentityId("id-1");
        in.setSerialNumber("3468454891");
        in.setDeviceId("dev-7");
        byte[] seed = new byte[64]; // long enough for the encoder's line breaks
        // Values of i * 37 + 5 wrap modulo 256 and include negative bytes, for example i = 4 gives
        // 153, stored as -103, so byte signs are exercised.
        for (int i = 0; i < seed.length; i++) seed[i] = (byte) (i * 37 + 5);
        in.setSeed(seed);
        in.setRegistrationCode("00032-79387");
        // Every flag below is set to true so that each one is compared after decoding.
        in.setOTPLength(8);
        in.setRegisteredForTransactions(true);
        in.setRegisteredForNotifications(true);
        in.setRegisteredForOnlineTransactions(true);
        in.setRegisteredForOfflineTransactions(true);
        in.setPINRequired(true);
        in.setAllowFaceRecognition(true);
        in.setFaceRecognitionLicensed(true);
        in.setAllowUnsecuredDevice(true);

        Identity out = EncodingUtils.decodeIdentity(EncodingUtils.encodeIdentity(in));
        // The fields are gathered into lists so that one failure shows every field at once. The
        // OTP length is compared as the boxed Integer 8.
        assertEquals(Arrays.asList("id-1", "3468454891", "dev-7", "00032-79387", 8),
                Arrays.asList(out.getIdentityId(), out.getSerialNumber(), out.getDeviceId(),
                        out.getRegistrationCode(), out.getOTPLength()));
        assertArrayEquals(seed, out.getSeed());
        assertEquals(Arrays.asList(true, true, true, true, true, true, true, true),
                Arrays.asList(out.isRegisteredForTransactions(), out.isRegisteredForNotifications(),
                        out.isRegisteredForOnlineTransactions(), out.isRegisteredForOfflineTransactions(),
                        out.isPINRequired(), out.isAllowFaceRecognition(), out.isFaceRecognitionLicensed(),
                        out.isAllowUnsecuredDevice()));
    }

    @Test
    public void transactionKeepsEveryField() {
        Transaction in = new Transaction();
        in.setIdentityId("id-1");
        in.setTransactionId("txn-9");
        // The 123 milliseconds check that the date keeps millisecond precision, not only seconds.
        in.setDate(new Date(1700000000123L));
        // Two details make the array's count and order part of the check.
        in.setDetails(new TransactionDetail[] { detail("amount", "10 EUR"), detail("to", "HR12 3456") });

        Transaction out = EncodingUtils.decodeTransaction(EncodingUtils.encodeTransaction(in));
        assertEquals(Arrays.asList("id-1", "txn-9", new Date(1700000000123L)),
                Arrays.asList(out.getIdentityId(), out.getTransactionId(), out.getDate()));
        assertEquals(2, out.getDetails().length);
        assertEquals(Arrays.asList("amount", "10 EUR", "to", "HR12 3456"),
                Arrays.asList(out.getDetails()[0].getDetail(), out.getDetails()[0].getValue(),
                        out.getDetails()[1].getDetail(), out.getDetails()[1].getValue()));
    }

    @Test
    public void otherStringsAreNotIdentities() {
        assertThrows(IllegalArgumentException.class, () -> EncodingUtils.decodeIdentity("not an identity"));
        // a JSON object without the identity's fields
        assertThrows(IllegalArgumentException.class, () -> EncodingUtils.decodeIdentity("{\"id\":\"id-1\",\"txnid\":\"t\"}"));
        // A JSON array is not a transaction.
        assertThrows(IllegalArgumentException.class, () -> EncodingUtils.decodeTransaction("[1,2]"));
    }
}
