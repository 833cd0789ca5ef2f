/*
 * Downloads a Google Drive file to a local path. The constructor keeps the Drive file's download
 * URL and the target, and download fetches that URL with the Drive service's request factory and
 * streams the body to disk. Failures are not reported to the caller; a partially written target is
 * deleted instead, and the response is disconnected in finally once obtained.
 */
package com.lornevel.sync;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadManager  {
    private String downloadUrl;
    private File toFile;

    public DownloadManager(com.google.api.services.drive.model.File file, File targetFile) {
        this.downloadUrl = file.getDownloadUrl();
        this.toFile = targetFile;
    }
    public void download(Drive service) {
        HttpResponse resp = null;
        InputStream is = null;
        try {
            resp = service.getRequestFactory().buildGetRequest(new GenericUrl(downloadUrl)).execute();
            is = resp.getContent();

            // The anonymous subclass only passes writes through to FileOutputStream.
            try (FileOutputStream out = new FileOutputStream(toFile) {
                    @Override
                    public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                        super.write(buffer, byteOffset, byteCount);
                    }
                }) {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read returns -1 at end of stream, or 0.
                while ((len = is.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                // Write failures delete the partial file here; request failures reach the outer
                // catch.
                if (toFile.exists()) {
                    toFile.delete();
                }
            }
        } catch (IOException e) {
            if (toFile.exists()) {
                toFile.delete();
            }
        } finally {
            try { if (resp != null) resp.disconnect(); } catch (IOException ioe) { }
        }
    }
}
