/*
 * Stand-in for the image store SDK's manager (the SDK and its server can't be had here). The store is a folder on
 * this machine, named by the system property wema.store (a temporary folder by default), with a folder a bucket;
 * upload.UploadClient saves into it.
 */
package storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class UploadManager {
    private final File bucketFolder;

    public UploadManager(String bucket, String operator, String password) {
        bucketFolder = new File(System.getProperty("wema.store", System.getProperty("java.io.tmpdir") + "/wema-store"), bucket);
    }

    public void setTimeout(int seconds) {
        // a folder on this machine answers at once
    }

    // Reads the file stored under path; writes it into the given file too, where one is given.
    public byte[] download(String path, File into) throws IOException, UploadException {
        File stored = new File(bucketFolder, path);
        if (!stored.isFile()) {
            throw new UploadException("not in the store: " + path);
        }
        byte[] bytes = Files.readAllBytes(stored.toPath());
        if (into != null) {
            Files.write(into.toPath(), bytes);
        }
        return bytes;
    }
}
