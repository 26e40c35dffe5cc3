package com.zenvarix.devicelibrary;

import java.io.ByteArrayOutputStream;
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

        try (InputStream inputStream = LBResource.class.getResourceAsStream(path)) {
            // available() and a single read() may each give only part of a compressed resource, so
            // it is read to the end of the stream. If the resource is missing, getResourceAsStream
            // returns null and the next line throws a NullPointerException, which is not caught here.
            byte[] data = new byte[Math.max(inputStream.available(), 1024)];

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int length;
            while ((length = inputStream.read(data)) >= 0) {
                output.write(data, 0, length);
            }
            result = output.toString();
        } catch(IOException ex) {
            Timber.e(ex, "exception reading resource file");
            result = null;
        }

        return result;
    }
}
