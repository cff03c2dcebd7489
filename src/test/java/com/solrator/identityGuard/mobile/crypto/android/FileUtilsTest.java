/*
 * Tests encrypted file storage under Robolectric. A string, a JSON object and a serialized list,
 * each written under one AES key, must read back equal under that key and not under a key that
 * differs in one byte. A write that fails partway must surface as an IOException.
 */
package com.solrator.identityGuard.mobile.crypto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /**
     * Reading with the wrong key passes when it throws or when it returns something unequal to
     * what was written; only an equal result fails the test.
     */
    private static void notReadBack(Object written, Callable<Object> read) {
        Object got;
        try {
            got = read.call();
        } catch (Exception e) {
            return;
        }
        assertNotEquals(written, got);
    }

    @Test
    public void encryptedFilesNeedTheirKey() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        byte[] bytes = new byte[16];
        SecretKey key = new SecretKeySpec(bytes, "AES");
        // SecretKeySpec copies its array, so changing bytes[0] afterwards leaves key unchanged and
        // makes otherKey differ from it in the first byte.
        bytes[0] = 1;
        SecretKey otherKey = new SecretKeySpec(bytes, "AES");

        // The non-ASCII letter checks that the text's encoding survives the round trip.
        String text = "pin 1234 \u017e";
        FileUtils.writeStringToFile(c, "s", key, text);
        assertEquals(text, FileUtils.readStringFromFile(c, "s", key));

        String json = new JSONObject().put("serial", "1234567890").put("digits", 8).toString();
        FileUtils.writeJSONObjectToFile(c, "j", key, new JSONObject(json));
        // The objects are compared through toString, because JSONObject does not define value
        // equality.
        assertEquals(json, FileUtils.readJSONObjectFromFile(c, "j", key).toString());

        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b"));
        FileUtils.writeObjectToFile(c, "o", list, key);
        assertEquals(list, FileUtils.readObjectFromFile(c, "o", key));

        notReadBack(text, () -> FileUtils.readStringFromFile(c, "s", otherKey));
        notReadBack(json, () -> FileUtils.readJSONObjectFromFile(c, "j", otherKey).toString());
        notReadBack(list, () -> FileUtils.readObjectFromFile(c, "o", otherKey));
    }

    @Test
    public void failedWriteOfTheLastBlockIsThrown() {
        // a disk that fills up after the IV and the first cipher block
        Context full = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws java.io.FileNotFoundException {
                return new FileOutputStream(new File(getFilesDir(), name)) {
                    private int written;

                    @Override
                    public void write(byte[] b) throws IOException {
                        // This routes the single-array write through the counting overload, so
                        // every byte is counted.
                        write(b, 0, b.length);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        // The total is raised before the check, so the write that would cross 32
                        // bytes fails without writing anything.
                        if ((written += len) > 32) {
                            throw new IOException("No space left on device");
                        }
                        super.write(b, off, len);
                    }
                };
            }
        };
        // The text is 20 bytes. Even with a 16-byte prefix and no padding, the output would pass
        // the 32-byte limit, so the writer must report the failed write.
        assertThrows(IOException.class, () -> FileUtils.writeStringToFile(full, "s", new SecretKeySpec(new byte[16], "AES"), "twenty bytes of text"));
    }
}
