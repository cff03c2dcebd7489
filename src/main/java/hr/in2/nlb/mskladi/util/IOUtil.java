/*
 * Reads a whole input stream into a string and closes the stream afterwards.
 */
package hr.in2.nlb.mskladi.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

    public static String readFully(InputStream inputStream) throws IOException  {
        // A null stream yields an empty string rather than an exception.
        if (inputStream == null) {
            return "";
        }

        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(inputStream);

            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();

            byte[] bytes = new byte[1024];
            int count = -1;

            while ((count = bufferedInputStream.read(bytes)) >= 0) {
                byteArrayOutputStream.write(bytes, 0, count);
            }

            // Decodes the collected bytes with the platform's default charset.
            return byteArrayOutputStream.toString();
        } finally {
            // Closing the buffered wrapper also closes the caller's stream, even when reading
            // throws.
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        }
    }
}
