/*
 * Drives the fun mirror's save and the creations screens through Robolectric with native graphics,
 * so bitmaps, JPEG files and pixel colours are real. The helpers reuse JUYHART_MainActivityTest's
 * home, photo and waitFor to build screens the way the app starts them. Each screen that a click
 * opens is rebuilt from the intent it was started with, so every hop is checked against its real
 * intent. Several helpers read JUYHART_View_Image's static galleryGridView and arr_image_paths, so
 * they only work once a grid screen has loaded.
 */
package com.zenroza.bodyshapeplasticsurgery;

import static com.zenroza.bodyshapeplasticsurgery.JUYHART_MainActivityTest.AUTHORITY;
import static com.zenroza.bodyshapeplasticsurgery.JUYHART_MainActivityTest.home;
import static com.zenroza.bodyshapeplasticsurgery.JUYHART_MainActivityTest.photo;
import static com.zenroza.bodyshapeplasticsurgery.JUYHART_MainActivityTest.pickFromGallery;
import static com.zenroza.bodyshapeplasticsurgery.JUYHART_MainActivityTest.waitFor;
import static com.zenroza.bodyshapeplasticsurgery.JUYHART_MainActivityTest.wakeLockHeldOnlyWhileResumed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The fun mirror's save and the creations that it writes: the grid, open, share, delete and back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JUYHART_CreationsTest {

    /** Builds the screen that from started last, with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Pops the oldest unconsumed started intent, so callers must take intents in the order the
        // screens started them.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen is live, with its wake lock held,
        // when returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens My creations from a new home screen and waits for its grid. */
    static JUYHART_View_Image creations() throws Exception {
        JUYHART_MainActivity home = home();
        home.findViewById(R.id.img_creation).performClick();
        JUYHART_View_Image grid = next(home, JUYHART_View_Image.class);
        // The grid fills its adapter off the main thread, so the test waits for it instead of
        // reading at once.
        waitFor(() -> JUYHART_View_Image.galleryGridView.getAdapter() != null);
        return grid;
    }

    static File folder(Activity activity) {
        // The same folder that the mirror's save writes to; the save test checks that the saved
        // file's parent equals it.
        return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
    }

    static Bitmap shown(ImageView image) {
        // Only valid while the ImageView holds a plain BitmapDrawable, as after setImageBitmap.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The drawable that Glide fades to in the grid cell at position, or null before it has one. */
    static Drawable thumbnail(int position) {
        ViewGroup cell = (ViewGroup) JUYHART_View_Image.galleryGridView.getChildAt(position);
        Drawable drawable = cell == null ? null : ((ImageView) cell.getChildAt(0)).getDrawable();
        // Glide's fade sets a two-layer TransitionDrawable whose layer 1 is the decoded image; any
        // other drawable means loading has not finished.
        return drawable instanceof TransitionDrawable ? ((TransitionDrawable) drawable).getDrawable(1) : null;
    }

    static int red(Bitmap bitmap) {
        // Samples three quarters across the middle row. photo's red rises with x, so a lower value
        // means the pixel came from nearer the centre.
        return Color.red(bitmap.getPixel(bitmap.getWidth() * 3 / 4, bitmap.getHeight() / 2));
    }

    @Test
    public void mirrorBendsFromTheOriginalAndSavesAJpegThatTheGridListsFirst() throws Exception {
        JUYHART_MainActivity home = home();
        File older = new File(folder(home), "older.jpg");
        photo(older, 40, 30, ExifInterface.ORIENTATION_NORMAL);
        // Backdated so that the new save must sort before it if the grid lists newest first.
        older.setLastModified(System.currentTimeMillis() - 100000);
        // Kept in the private files folder so that it never shows up among the creations.
        File picked = new File(home.getFilesDir(), "picked.jpg");
        photo(picked, 200, 160, ExifInterface.ORIENTATION_NORMAL);
        JUYHART_FunMirrorActivity mirror = Robolectric.buildActivity(JUYHART_FunMirrorActivity.class,
                pickFromGallery(home, FileProvider.getUriForFile(home, AUTHORITY, picked), Activity.RESULT_OK)).setup().get();
        Bitmap original = shown(mirror.img_main);
        wakeLockHeldOnlyWhileResumed(mirror);

        mirror.img_convex.performClick();
        Bitmap convex = shown(mirror.img_main);
        mirror.img_concave.performClick();
        Bitmap concave = shown(mirror.img_main);
        // At x = 3/4 width, dx is 0.5 and dy is about 0. Convex reads from about 0.29, or 0.64 of
        // the width, and concave from about 0.66, or 0.83 of the width, so the red values order as
        // asserted.
        assertTrue(red(convex) < red(original) && red(original) < red(concave));
        mirror.img_convex.performClick();
        // Convex after concave must equal the first convex, which shows each call restarts from
        // the original.
        assertTrue(shown(mirror.img_main).sameAs(convex));

        mirror.img_save.performClick();
        Intent share = shadowOf(mirror).getNextStartedActivity();
        assertEquals(JUYHART_Share_Image.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra("filepath");
        assertEquals(folder(home), new File(path).getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The 200x160 size shows that neither the bending nor the save resizes the picture.
        assertEquals(200, saved.getWidth());
        assertEquals(160, saved.getHeight());
        assertTrue(mirror.isFinishing());
        creations();
        // The save is listed before the backdated older file, and picked is absent.
        assertEquals(Arrays.asList(path, older.getAbsolutePath()), JUYHART_View_Image.arr_image_paths);
    }

    @Test
    public void gridListsNewestFirstWithThumbnailsAndIsEmptyWithoutFolder() throws Exception {
        // Runs before anything creates the folder, so a missing folder must give an empty grid
        // rather than an error.
        assertEquals(0, creations().galleryGridView.getAdapter().getCount());

        JUYHART_MainActivity home = home();
        File older = new File(folder(home), "b.jpg");
        // The newer file gets the name that sorts first alphabetically, so the expected order
        // tests modified time, not name.
        File newer = new File(folder(home), "a.jpg");
        photo(older, 60, 40, ExifInterface.ORIENTATION_NORMAL);
        photo(newer, 60, 40, ExifInterface.ORIENTATION_NORMAL);
        older.setLastModified(System.currentTimeMillis() - 100000);
        newer.setLastModified(System.currentTimeMillis());
        // The grid screen is the last one built here, so it owns the latest wake lock checked.
        wakeLockHeldOnlyWhileResumed(creations());

        assertEquals(Arrays.asList(newer.getAbsolutePath(), older.getAbsolutePath()), JUYHART_View_Image.arr_image_paths);
        // Glide fades from the placeholder to the thumbnail that it decoded.
        waitFor(() -> thumbnail(0) instanceof GlideDrawable && thumbnail(1) instanceof GlideDrawable);
    }

    @Test
    public void creationOpensSharesAndDeletesOnlyOnYes() throws Exception {
        JUYHART_MainActivity home = home();
        File file = new File(folder(home), "creation.jpg");
        photo(file, 80, 60, ExifInterface.ORIENTATION_NORMAL);
        JUYHART_View_Image grid = creations();

        grid.galleryGridView.performItemClick(null, 0, 0);
        JUYHART_Share_Image screen = next(grid, JUYHART_Share_Image.class);
        assertEquals(80, shown(screen.img_main).getWidth());
        wakeLockHeldOnlyWhileResumed(screen);

        screen.img_share.performClick();
        // Sharing goes through a chooser, so the actual ACTION_SEND sits in its EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(FileProvider.getUriForFile(screen, AUTHORITY, file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        screen.img_delete.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No must dismiss the dialog and leave the file in place.
        dialog.findViewById(R.id.img_btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(file.exists());

        screen.img_delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.img_btn_yes).performClick();
        assertFalse(file.exists());
        assertEquals(screen.getString(R.string.delete), ShadowToast.getTextOfLatestToast());
        // The first recorded broadcast must be the scan for the deleted file, so gallery apps drop
        // it.
        Intent scan = shadowOf(screen.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
        // After a delete the screen returns to the grid, which is rebuilt and must now be empty.
        next(screen, JUYHART_View_Image.class);
        waitFor(() -> JUYHART_View_Image.galleryGridView.getAdapter() != null);
        assertEquals(0, JUYHART_View_Image.galleryGridView.getAdapter().getCount());
    }

    @Test
    public void backKeyAndImgBackLeadWhereEachScreenSays() {
        // Each row pairs a screen with where both its back key and its img_back must lead.
        Class<?>[][] routes = {
                {JUYHART_View_Image.class, JUYHART_MainActivity.class},
                {JUYHART_Share_Image.class, JUYHART_View_Image.class},
                {JUYHART_FunMirrorActivity.class, JUYHART_MainActivity.class}};
        for (Class<?>[] route : routes) {
            for (boolean key : new boolean[]{true, false}) {
                // Built with no intent, so these routes cannot depend on intent extras.
                Activity screen = Robolectric.buildActivity(route[0].asSubclass(Activity.class)).setup().get();
                if (key) {
                    screen.onBackPressed();
                } else {
                    screen.findViewById(R.id.img_back).performClick();
                }
                assertEquals(route[1].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
                assertTrue(screen.isFinishing());
            }
        }
    }
}
