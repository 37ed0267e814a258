/*
 * Checks the md bridge's media methods through AppDriver under Robolectric: photo and video
 * capture or picking through getMedia, saveMediaToAlbum, recording and playing audio, setPlayMode
 * and openVideo. Each step calls a bridge method, takes the intent it sent from driver.external,
 * answers it with driver.reply, and reads the callback for the id captured right after the call. A
 * MediaStoreStandIn provider registered under the media store authority keeps the last inserted
 * values in store.last, which tells where the app asked the camera to write. setUp launches a
 * fresh driver and reads the storage base path that every expected output path is built on.
 */
package com.pelronor.hybird.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.pelronor.hybird.AppDriver;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.StorageDirs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class MediaApiTest {
    private AppDriver driver;
    private String base;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver().launch();
        base = StorageDirs.getBasePath();
    }

    /**
     * Creates the file and its parent directories; with width > 0 it writes a PNG of width × 30
     * pixels, with width 0 it leaves the file at 0 bytes, which later steps use as media that
     * cannot be opened.
     */
    private static File file(String path, int width) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (width > 0) {
                Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return f;
    }

    /** Asks for media; returns the intent the app sent to the camera / gallery. */
    private Intent ask(String params) throws Exception {
        // The count is taken before the call so the returned intent is the one this call sent; the
        // assertion fails if the call sent no intent or more than one.
        int count = driver.external.size();
        driver.call("md", "getMedia", params);
        assertEquals(count + 1, driver.external.size());
        return driver.external.get(count);
    }

    @Test
    public void getMediaPhotosComeBackCompressed() throws Exception {
        // Registered before the camera request so the insert the app makes for its capture target
        // lands here and store.last holds that target's DATA path.
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Intent camera = ask("{\"mediaType\":\"pic\",\"sourceType\":\"camera\",\"destinationType\":\"base64\",\"encodingType\":\"jpg\"}");
        // Read straight after the call, because any later call replaces lastCallbackId.
        String id = driver.lastCallbackId();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes where the app asked through the media store
        File shot = new File(store.last.getAsString(MediaStore.Images.Media.DATA));
        // The reply points at a separate 40-pixel PNG; the result must be a non-empty .jpg under
        // photoImgCom, and the camera target path must no longer exist afterwards.
        driver.reply(file(base + "/pick/shot.png", 40).getPath());
        JSONObject data = driver.poll(id).getJSONObject("data");
        String path = data.getString("data");
        assertTrue(path, path.startsWith(base + "/photoImgCom/") && path.endsWith(".jpg") && new File(path).length() > 0);
        assertFalse(shot.exists());
        // base64Data decodes to an image still 40 pixels wide, the same width as the replied
        // source.
        byte[] png = Base64.decode(data.getString("base64Data"), Base64.DEFAULT);
        assertEquals(40, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        // Without destinationType the album result has no base64Data, keeps its .png ending, and
        // the picked source file is left in place.
        Intent album = ask("{\"mediaType\":\"pic\",\"sourceType\":\"album\"}");
        id = driver.lastCallbackId();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        File picked = file(base + "/pick/p.png", 40);
        driver.reply(picked.getPath());
        data = driver.poll(id).getJSONObject("data");
        assertTrue(data.getString("data").endsWith(".png") && new File(data.getString("data")).exists());
        assertFalse(data.has("base64Data"));
        assertTrue(picked.exists());

        file(base + "/photo.png", 20);
        // Cleared so the MIME assertion below can only see the insert made by this save; that
        // insert records image/jpeg although the file written is a PNG.
        store.last = null;
        driver.call("md", "saveMediaToAlbum", "{\"path\":\"fs://photo.png\"}");
        assertTrue(driver.callback(driver.lastCallbackId()).getJSONObject("data").getBoolean("status"));
        assertEquals("image/jpeg", store.last.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // Empty params give the fixed error text, trailing space included, that the other
        // empty-parameter checks in these files also expect.
        driver.call("md", "saveMediaToAlbum", "{}");
        assertEquals("参数不能为空 ", driver.callback(driver.lastCallbackId()).getString("error"));
    }

    @Test
    public void getMediaVideosComeBackWithDuration() throws Exception {
        File clip = new File(base + "/clips/v.mp4");
        // 4000 is the duration both the album and the camera callbacks below must report for this
        // clip.
        driver.media(clip.getPath(), 4000);
        Intent album = ask("{\"mediaType\":\"video\",\"sourceType\":\"album\"}");
        String id = driver.lastCallbackId();
        assertEquals("video/*", album.getType());
        driver.reply(clip.getPath());
        JSONObject data = driver.callback(id).getJSONObject("data");
        // An album video comes back under the replied path unchanged.
        assertEquals(clip.getPath(), data.getString("data"));
        assertEquals(4000, data.getInt("duration"));

        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Intent camera = ask("{\"mediaType\":\"video\",\"sourceType\":\"camera\"}");
        id = driver.lastCallbackId();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme()); // no file: URI on N+
        String taken = store.last.getAsString(MediaStore.Video.Media.DATA);
        driver.reply(clip.getPath()); // the camera records the clip where the app asked
        data = driver.callback(id).getJSONObject("data");
        // The camera result reports the path the app inserted, not the replied clip path, and the
        // duration of the replied clip.
        assertEquals(taken, data.getString("data"));
        assertEquals(4000, data.getInt("duration"));

        ask("{\"mediaType\":\"video\",\"sourceType\":\"album\"}");
        id = driver.lastCallbackId();
        driver.reply(file(base + "/clips/bad.mp4", 0).getPath()); // the player cannot open it
        // A zero-byte file still produces a callback, with a non-null error.
        assertFalse(driver.callback(id).isNull("error"));

        album = ask("{\"mediaType\":\"video\",\"sourceType\":\"album\"}");
        id = driver.lastCallbackId();
        driver.reply(null); // the user gave up: no answer
        // A cancelled pick produces no callback at all.
        assertNull(driver.callback(id));
        int count = driver.external.size();
        // An audio album request sends no intent, so the count stays the same.
        driver.call("md", "getMedia", "{\"mediaType\":\"audio\",\"sourceType\":\"album\"}");
        assertEquals(count, driver.external.size());
    }

    @Test
    public void recordThenPlayAndOpenVideo() throws Exception {
        String audio = MDModlueUtil.getRealFilePath("fs://audio/r.amr", driver.app);
        driver.call("md", "startRecord", "{\"path\":\"fs://audio/r.amr\"}");
        assertTrue(driver.callback(driver.lastCallbackId()).getJSONObject("data").getBoolean("status"));
        // 3000 ms of driver time pass, so stopRecord reports a duration of 3, counted in whole
        // seconds.
        driver.waitFor(3000);
        driver.call("md", "stopRecord", "{}");
        JSONObject data = driver.callback(driver.lastCallbackId()).getJSONObject("data");
        assertEquals(audio, data.getString("path"));
        assertEquals(3, data.getInt("duration"));

        driver.media(audio, 1000);
        // A one-element array lets the lambda keep the shadow of each MediaPlayer created; the
        // newest one always overwrites the slot.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        // With the 1000 ms clip and repeats 2, at 1500 ms the second play is still running so
        // there is no callback yet; by 2500 ms both plays are over and status true arrives.
        driver.call("md", "startPlay", "{\"path\":\"fs://audio/r.amr\",\"repeats\":2}");
        String id = driver.lastCallbackId();
        driver.waitFor(1500); // the first of two plays is over
        assertNull(driver.callback(id));
        driver.waitFor(1000);
        assertTrue(driver.callback(id).getJSONObject("data").getBoolean("status"));
        ShadowMediaPlayer first = player[0];
        // Starting another play ends the previous player; with repeats -1 the new one is still
        // STARTED at 1500 ms, past the clip's length.
        driver.call("md", "startPlay", "{\"path\":\"fs://audio/r.amr\",\"repeats\":-1}");
        assertEquals(ShadowMediaPlayer.State.END, first.getState()); // the earlier player is released
        driver.waitFor(1500); // loops on
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        driver.call("md", "stopPlay", "{}");
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
        // A path with no file behind it gets the same empty-parameter error text.
        driver.call("md", "startPlay", "{\"path\":\"fs://audio/none.amr\"}");
        assertEquals("参数不能为空 ", driver.callback(driver.lastCallbackId()).getString("error"));
        String bad = audio.replace("r.amr", "bad.amr");
        file(bad, 0);
        // The file exists but the shadow player throws an IOException when given it, which yields
        // the playback error text instead.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unreadable"));
        driver.call("md", "startPlay", "{\"path\":\"fs://audio/bad.amr\"}");
        assertEquals("播放文件出错", driver.callback(driver.lastCallbackId()).getString("error"));

        AudioManager am = (AudioManager) driver.main().getSystemService(Context.AUDIO_SERVICE);
        // Mode 1 switches to in-communication mode with the speaker off and volume keys on the
        // voice-call stream; mode 0 returns to normal mode with the speaker on.
        driver.call("md", "setPlayMode", "{\"mode\":1}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(AudioManager.STREAM_VOICE_CALL, driver.main().getVolumeControlStream());
        driver.call("md", "setPlayMode", "{\"mode\":0}");
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertTrue(am.isSpeakerphoneOn());

        driver.call("md", "openVideo", "{\"url\":\"http://media.test/v.mp4\"}");
        // openVideo sends its intent without a callback, so it is read as the last entry of
        // external.
        Intent view = driver.external.get(driver.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://media.test/v.mp4", view.getDataString());
        assertEquals("video/*", view.getType());
        // A missing url gets the empty-parameter error text.
        driver.call("md", "openVideo", "{}");
        assertEquals("参数不能为空 ", driver.callback(driver.lastCallbackId()).getString("error"));
    }
}
