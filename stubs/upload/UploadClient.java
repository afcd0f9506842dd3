/*
 * Stand-in for the image store's Android upload SDK's upload client (the SDK and its server can't be had here). The
 * store is a folder on this machine, named by the system property wema.store (a temporary folder by default), with a
 * folder a bucket. Image processing ("apps") and notifications are not done.
 */
package upload;

import android.os.Handler;
import android.os.Looper;

import hash.FileHashUtil;
import listener.CompletionListener;
import listener.ProgressListener;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;

public class UploadClient {
    private static final UploadClient instance = new UploadClient();
    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();

    public static UploadClient getInstance() {
        return instance;
    }

    // Saves the file under the settings' save-key in its own thread; answers on the main thread.
    public void upload(File file, Map<String, Object> settings, String operator, String passwordHash,
                       CompletionListener completionListener, ProgressListener progressListener) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                if (!String.valueOf(bytes.length).equals(String.valueOf(settings.get("content-length")))
                        || !FileHashUtil.md5(file).equals(settings.get("content-md5"))) {
                    throw new IOException("content-length or content-md5 does not match " + file);
                }
                String name = file.getName();
                String key = String.valueOf(settings.get("save-key"))
                        .replace("{random32}", random32())
                        .replace("{.suffix}", name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
                File stored = new File(new File(System.getProperty("wema.store", System.getProperty("java.io.tmpdir") + "/wema-store"),
                        String.valueOf(settings.get("bucket"))), key);
                stored.getParentFile().mkdirs();
                Files.write(stored.toPath(), bytes);
                Response response = new Response.Builder()
                        .request(new Request.Builder().url("http://localhost" + key).build())
                        .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(MediaType.get("application/json"), new JSONObject().put("url", key).toString()))
                        .build();
                mainThread.post(() -> {
                    progressListener.onProgress(bytes.length, bytes.length);
                    completionListener.onComplete(true, response, null);
                });
            } catch (Exception e) {
                mainThread.post(() -> completionListener.onComplete(false, null, e));
            }
        }).start();
    }

    private String random32() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            text.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return text.toString();
    }
}
