/*
 * Moves a user's picture to and from the storage bucket and records its address in the database.
 * downloadImage reads the imageURL column of the current row and fetches that path on a new
 * thread. uploadImage sends the temp.jpg file with a per-user save key and a thumbnail task. When
 * the upload succeeds, the callback parses a url from the JSON reply, and saveImageUrl writes it
 * on another thread to the Users row with the same id. Both methods take a ResultSet on a Users
 * row, and uploadImage reads it again inside that callback, so it must stay open until then.
 */
package com.sollerex.wema;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.res.attrs.NetworkUtil;

import com.UpYun;
import com.upyun.UpException;

import upload.UploadClient;

import hash.FileHashUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import listener.CompletionListener;
import listener.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ImageStorage {

    public static String bucketName = "YOUR_BUCKET";
    public static String accessKey = "YOUR_OPERATOR";
    public static String secretKey = "YOUR_OPERATOR_PASSWORD";

    @SuppressLint("SdCardPath")
    private static final String tempImagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/temp.jpg";

    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void downloadImage(final Context context, ResultSet resultSet) throws SQLException {
        final UpYun upYun = new UpYun(bucketName, accessKey, secretKey);
        upYun.setTimeout(30);
        final String imageUrl = resultSet.getString("imageURL");
        try {
            new Thread(new Runnable() {  //下载图
                @Override
                public void run() {
                    try {
                        upYun.readFile(imageUrl, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (UpException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            NetworkUtil.showMessage(context, e.getMessage());
        }
    }

    public static void uploadImage(Context context, ResultSet resultSet) throws SQLException {
        File imageFile = new File(tempImagePath);
        Map<String, Object> extraSettings = new HashMap<String, Object>();
        extraSettings.put("bucket", bucketName);
        // For user alice this gives /uploads/alice/{random32}{.suffix}; the braces are left for
        // the storage service to fill with a random name and the file's suffix.
        extraSettings.put("save-key", "/uploads/" + resultSet.getString("username") + "/{random32}{.suffix}");
        extraSettings.put("content-length", imageFile.length());
        extraSettings.put("content-md5", FileHashUtil.md5(imageFile));
        extraSettings.put("return-url", "httpbin.org/post");

        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(long uploaded, long total) {
            }
        };
        // An error shows a toast but does not return, so success is still checked on its own. A
        // failed body read or JSON parse ends the callback quietly. A missing url key leaves
        // imageUrl null, and that null is still passed on.
        CompletionListener completionListener = (success, response, e) -> {
            if (e != null) {
                Toast.makeText(context, "图片保存失败！请登录并编辑图片，重新保存。", Toast.LENGTH_LONG).show();
            }
            if (success) {
                String imageUrl = null;
                String responseText = null;
                try {
                    responseText = response.body().string();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    return;
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseText);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return;
                }
                try {
                    imageUrl = jsonObject.getString("url");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                final String finalImageUrl = imageUrl;
                // saveImageUrl opens a JDBC connection and blocks, so it runs on its own thread
                // rather than inside the callback.
                new Thread(() -> saveImageUrl(finalImageUrl, resultSet, context)).start();
            }
        };
        JSONArray jsonApps = new JSONArray();
        // One task named thumb, carrying watermark settings, a save path and a notify address; it
        // becomes the single entry of the apps array sent with the upload.
        JSONObject jsonApp1 = new JSONObject();  //json格式图片处理要求

        try {
            jsonApp1.put("name", "thumb");
            jsonApp1.put("x-gmkerl-thumb", "/watermark/url/L2dta2VybC5qcGc=/align/center");
            jsonApp1.put("save_as", "/uploads/wm_102.jpg");
            jsonApp1.put("notify_url", "http://httpbin.org/post");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsonApps.put(jsonApp1);
        extraSettings.put("apps", jsonApps);
        UploadClient.getInstance().upload(imageFile, extraSettings, accessKey, FileHashUtil.hashPassword(secretKey), completionListener, progressListener);
    }

    /**
     * Any failure, including reading id from resultSet, is shown as a toast posted to the main
     * looper, because this method runs on a worker thread.
     */
    private static void saveImageUrl(String imageUrl, ResultSet resultSet, Context context) {
        try {
            String sql = "update Users set imageURL = ? where id = " + resultSet.getInt("id") + ";";
            Class.forName("com.mysql.jdbc.Driver");
            Connection connection = DriverManager.getConnection(WeMa.config.getProperty("url"), WeMa.config.getProperty("user"), WeMa.config.getProperty("password"));
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setString(1, imageUrl);
            statement.executeUpdate();
            connection.close();
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "图片上传失败——" + e.getMessage(), Toast.LENGTH_SHORT).show());
        }
    }
}
