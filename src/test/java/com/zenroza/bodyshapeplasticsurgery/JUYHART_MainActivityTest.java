/*
 * Launches the home screen from the manifest's launcher intent and checks its camera, gallery,
 * menu and privacy routes. Its static helpers are reused by JUYHART_CreationsTest. home resets
 * FileProvider's root cache first. photo writes real JPEGs with a chosen EXIF orientation, so the
 * tests cover sampling and rotation end to end. waitFor idles the main looper until background
 * work posts its results. pickFromGallery replays the chooser's result into the home screen.
 */
package com.zenroza.bodyshapeplasticsurgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Starts the app as its manifest's launcher does and runs the home screen's jobs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JUYHART_MainActivityTest {

    /**
     * Must match the FileProvider authority the app uses, or the URIs built in these tests would
     * not equal the app's.
     */
    static final String AUTHORITY = "com.zenroza.bodyshapeplasticsurgery.provider";

    /**
     * The launcher intent that the manifest declares, started as the launcher starts it. Each test
     * has new storage folders, so FileProvider's roots are emptied as in a new process.
     */
    static JUYHART_MainActivity home() throws Exception {
        // FileProvider caches its roots per authority in the static sCache. Each test gets new
        // storage folders, so a stale entry would resolve URIs against an earlier test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Proves that the manifest's launcher entry is the home screen before building it from
        // that intent.
        assertEquals(JUYHART_MainActivity.class.getName(), launch.getComponent().getClassName());
        JUYHART_MainActivity home = Robolectric.buildActivity(JUYHART_MainActivity.class, launch).setup().get();
        // Drops anything the home screen started while setting up, so each test reads only the
        // intents its own clicks start.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /** Writes a width x height JPEG of a colour gradient, with the given EXIF orientation. */
    static void photo(File file, int width, int height, int orientation) throws Exception {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            // Red rises with the column and green with the row, while blue stays 128. For width
            // 200, column 150 gives red 150*255/200 = 191.
            colors[i] = Color.rgb(i % width * 255 / width, i / width * 255 / height, 128);
        }
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Bitmap.compress writes no orientation tag, so it is added afterwards and saveAttributes
        // rewrites the file.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    /** Lets the main looper run, and the app's background threads, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds in all. Each round sleeps so background
        // threads progress, then idles the main looper so their posted results run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never came true within the time limit.
        assertTrue(done.getAsBoolean());
    }

    /** Pauses and resumes the screen last built: its wake lock is held only while it is resumed. */
    static void wakeLockHeldOnlyWhileResumed(Activity screen) {
        // Uses the most recently created wake lock, so call this right after building the screen
        // under test and before another screen is built.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
        assertFalse(lock.isHeld());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        assertTrue(lock.isHeld());
    }

    /** Picks a gallery image as the chooser would hand it back, and returns the next started screen. */
    static Intent pickFromGallery(JUYHART_MainActivity home, Uri uri, int resultCode) {
        home.findViewById(R.id.img_gallery).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Replays the chooser's result with uri as its data, as the picker would return it.
        shadowOf(home).receiveResult(chooser, resultCode, new Intent().setData(uri));
        // Returns null when the result starts no screen, as for a cancel or an unreadable image.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void launcherOpensHomeScreenAsksPermissionsHoldsWakeLockAndBackFinishesTask() throws Exception {
        JUYHART_MainActivity home = home();

        // The home screen asks for storage permission as soon as it starts.
        assertEquals(JUYHART_MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestCode);
        wakeLockHeldOnlyWhileResumed(home);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void cameraResultOpensMirrorWithUprightPictureWithinScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JUYHART_MainActivity home = home();
        home.findViewById(R.id.img_camera).performClick();

        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is told to write to this fixed file in external storage, passed as a
        // FileProvider uri.
        File temp = new File(Environment.getExternalStorageDirectory(), "temp_200.jpg");
        assertEquals(FileProvider.getUriForFile(home, AUTHORITY, temp), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        shadowOf(home).receiveResult(capture, Activity.RESULT_CANCELED, null);
        // A cancelled capture must start nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        // The photo is written only now, as the camera would have written it, before the OK result
        // arrives.
        photo(temp, 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        Intent mirror = shadowOf(home).getNextStartedActivity();
        assertEquals(JUYHART_FunMirrorActivity.class.getName(), mirror.getComponent().getClassName());
        assertEquals(temp.getAbsolutePath(), mirror.getStringExtra("path"));
        Bitmap shown = JUYHART_MainActivity.bitmapImg;
        // 1600x1200 shrinks by the power-of-two sample 8 to 200x150, and the 90-degree tag turns
        // it to 150x200.
        assertEquals(150, shown.getWidth());
        assertEquals(200, shown.getHeight());
    }

    @Test
    public void galleryResultOpensMirrorOnlyForAReadableImage() throws Exception {
        JUYHART_MainActivity home = home();
        File picked = new File(home.getFilesDir(), "picked.jpg");
        photo(picked, 1200, 900, ExifInterface.ORIENTATION_ROTATE_270);
        Uri uri = FileProvider.getUriForFile(home, AUTHORITY, picked);

        assertNull(pickFromGallery(home, uri, Activity.RESULT_CANCELED));
        // A uri under the app's authority whose file does not exist must not open the mirror.
        assertNull(pickFromGallery(home, Uri.parse("content://" + AUTHORITY + "/files/missing.jpg"), Activity.RESULT_OK));

        Intent mirror = pickFromGallery(home, uri, Activity.RESULT_OK);
        assertEquals(JUYHART_FunMirrorActivity.class.getName(), mirror.getComponent().getClassName());
        assertEquals(uri.toString(), mirror.getStringExtra("path"));
        // 1200x900 samples by 4 to 300x225, and the 270-degree tag turns it to 225x300.
        assertEquals(225, JUYHART_MainActivity.bitmapImg.getWidth());
        assertEquals(300, JUYHART_MainActivity.bitmapImg.getHeight());
    }

    @Test
    public void morePopupRowsShareRateMoreAppsAndPrivacy() throws Exception {
        JUYHART_MainActivity home = home();
        int[] rows = {R.id.layout_share_app, R.id.layout_rate_app, R.id.layout_more_app, R.id.layout_privacy};
        Intent[] started = new Intent[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Each row click closes the popup, so it is reopened before every row.
            home.findViewById(R.id.img_more).performClick();
            PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(rows[i]).performClick();
            assertFalse(popup.isShowing());
            started[i] = shadowOf(home).getNextStartedActivity();
        }

        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The share text must end with the store id of this very package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + home.getPackageName()));
        assertEquals(Uri.parse("market://details?id=" + home.getPackageName()), started[1].getData());
        assertEquals(Uri.parse(home.getString(R.string.more)), started[2].getData());
        assertEquals(JUYHART_Privacy.class.getName(), started[3].getComponent().getClassName());
    }

    @Test
    public void privacyLoadsPolicyWithJavaScriptAndBackOpensHome() {
        JUYHART_Privacy privacy = Robolectric.buildActivity(JUYHART_Privacy.class).setup().get();
        WebView webView = (WebView) privacy.findViewById(R.id.webview);

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Only checks that the page is loaded over https.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://"));
        privacy.onBackPressed();
        assertEquals(JUYHART_MainActivity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(privacy.isFinishing());
    }
}
