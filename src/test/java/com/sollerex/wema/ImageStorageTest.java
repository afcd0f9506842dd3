/*
 * Robolectric tests of ImageStorage.uploadImage, which gets a Users row and reads the photo from a
 * path held in a private static field. The constructor reads that path by reflection, and each
 * test either writes the file or leaves it absent. The file and the tables are cleaned up
 * afterwards. Results arrive on the main looper, so they are polled with await.
 */
package com.sollerex.wema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageStorageTest {
    private final String username = "test-" + System.nanoTime();
    // Pictures/temp.jpg as ImageStorage took it when it was loaded (Robolectric gives each test its own folder).
    private final File photo;

    public ImageStorageTest() throws Exception {
        // get(null) reads the field because it is static.
        Field path = ImageStorage.class.getDeclaredField("tempImagePath");
        path.setAccessible(true);
        photo = new File((String) path.get(null));
    }

    @After
    public void clean() throws Exception {
        photo.delete();
        TestDb.clean();
    }

    // Runs the main looper, where the store answers, until the condition gives a value.
    private static <T> T await(Callable<T> condition) throws Exception {
        T value = null;
        // At most 100 rounds of 100 ms, about ten seconds; null is returned if the condition never
        // yields a value.
        for (int i = 0; i < 100 && value == null; i++) {
            Thread.sleep(100);
            // Runs the tasks posted to the main looper before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            value = condition.call();
        }
        return value;
    }

    @Test
    public void uploadKeepsThePhotoAndItsAddress() throws Exception {
        String id = TestDb.newUser(username, "pw", 1);
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // The folder may not exist yet in Robolectric's fresh directory.
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), image);
        ImageStorage.uploadImage(RuntimeEnvironment.getApplication(), TestDb.row("select * from Users where id = ?", id));
        String url = await(() -> TestDb.query("select imageURL from Users where id = ? and imageURL is not null", id));
        // The address is /uploads/, the username, then 32 lowercase letters or digits and .jpg;
        // the URL doubles as the failure message.
        assertTrue(url, url.matches("/uploads/" + username + "/[a-z0-9]{32}\\.jpg"));
        // The stored copy sits under wema.store, or tmpdir/wema-store by default, at bucketName
        // followed by the URL.
        File stored = new File(System.getProperty("wema.store", System.getProperty("java.io.tmpdir") + "/wema-store"), ImageStorage.bucketName + url);
        assertArrayEquals(image, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void uploadWithoutPhotoFails() throws Exception {
        String id = TestDb.newUser(username, "pw", 1);
        // A preset value shows that the failed upload left imageURL unchanged.
        TestDb.update("update Users set imageURL = 'old' where id = ?", id);
        ImageStorage.uploadImage(RuntimeEnvironment.getApplication(), TestDb.row("select * from Users where id = ?", id));
        assertEquals("图片保存失败！请登录并编辑图片，重新保存。", await(ShadowToast::getTextOfLatestToast));
        assertEquals("old", TestDb.query("select imageURL from Users where id = ?", id));
    }
}
