/*
 * Downloads a URL to a file by streaming it into a temporary file in the given directory, then
 * renaming that temporary file to the target. Any IOException is rethrown wrapped in a
 * RuntimeException, and the temporary file is deleted when the download does not complete.
 */
package com.cyvonex.wallpapers.model;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileDownloader {

    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
            output.write(buffer, 0, bytesRead);
    }

    /**
     * Reads at most bufferSize bytes per call into a buffer the caller supplies; downloadFile uses
     * the 8192-byte overload above instead.
     */
    private static void copyStream(InputStream input, OutputStream output, byte[] buffer, int bufferSize)
            throws IOException {
        int bytesRead;
        while ((bytesRead = input.read(buffer, 0, bufferSize)) != -1)
            output.write(buffer, 0, bytesRead);
    }

    public static void downloadFile(String url, File outputFile, File path, boolean useTempFile) {
        InputStream input = null;
        OutputStream output = null;
        File tempFile = null;
        boolean completed = false;

        try {
            // With useTempFile false, nothing is downloaded and the method returns without error.
            if (useTempFile) {
                tempFile = File.createTempFile("download", ".tmp", path);
                input = new URL(url).openStream();
                output = new BufferedOutputStream(new FileOutputStream(tempFile));
                copyStream(input, output);
                if (!tempFile.renameTo(outputFile))
                    throw new IOException("Can't rename " + tempFile + " to " + outputFile);
                // Set only after a successful rename, so the finally block keeps the renamed file
                // and deletes the temporary one in every other case.
                completed = true;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The temporary file is only removed when the download failed
            if (tempFile != null && !completed)
                try {
                    tempFile.delete();
                } catch (Exception e) {
                }
            if (input != null)
                try {
                    input.close();
                } catch (Exception e) {
                }
            if (output != null)
                try {
                    output.close();
                } catch (Exception e) {
                }
        }
    }
}
