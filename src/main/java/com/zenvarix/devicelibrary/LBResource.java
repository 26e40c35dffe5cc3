package com.zenvarix.devicelibrary;

import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * Loads resources bundled on the classpath.
 */
class LBResource  {

    // reads a classpath resource into a string, or returns null on failure
    public String read(String path) {
        String result = null;

        try {
            InputStream inputStream = LBResource.class.getResourceAsStream(path);
            // The buffer is sized from available(), and read() fills it with a single call. If the
            // resource is missing, getResourceAsStream returns null and the next line throws a
            // NullPointerException, which is not caught here.
            byte[] data = new byte[inputStream.available()];

            int length = inputStream.read(data);
            if (length < 0) {
                throw new IOException("unexpected end of stream");
            }
            result = new String(data, 0, length);
        } catch(IOException ex) {
            Timber.e(ex, "exception reading resource file");
            result = null;
        }

        return result;
    }
}
