/*
 * Checks that Utils.gunzip gives back the exact text of gzipped UTF-8 content.
 */
package com.solrator.identityGuard.mobile.sdk;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void gunzipKeepsCharactersSplitBetweenReads() throws Exception {
        // Each escaped letter takes two bytes in UTF-8, so a read boundary may fall inside a
        // character.
        String details = "[{\"detail\":\"Primalac\",\"value\":\"\u010cakovec, Op\u0107ina, \u017dupanijska ulica 1, \u0110akovo\"}]";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(details.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(details, Utils.gunzip(zipped.toByteArray()));
    }
}
