/*
 * Home screen that lets the user take a photo with the camera or pick one from the gallery, then
 * hands the picture on to JUYHART_FunMirrorActivity. onCreate requests the storage, wake-lock and
 * camera permissions, resolves the temporary camera file mTemp, and wires the buttons and the
 * "more" popup menu. When a camera or gallery result comes back, onActivityResult decodes the
 * image into the static bitmapImg and starts the next screen with a "path" extra. Because
 * bitmapImg, DIRECTORY_NAME and the other public static fields are static, they outlive this
 * instance and can be read from other classes. A full wake lock is held only between onResume and
 * onPause.
 */
package com.zenroza.bodyshapeplasticsurgery;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.File;
import java.io.IOException;

public class JUYHART_MainActivity extends AppCompatActivity {

    ImageView img_camera, img_gallery, img_my_creation, img_more, img_privacy;
    /**
     * Request codes passed to startActivityForResult; onActivityResult tests only CAMERA_CODE and
     * handles every other code as a gallery pick.
     */
    public static final int GALLERY_CODE = 222;
    public static final int CAMERA_CODE = 111;
    /**
     * DEVICE_STATE is re-read each time mTemp is resolved; DIRECTORY_NAME is set in onCreate to a
     * slash followed by the app_name string.
     */
    public static String DEVICE_STATE, DIRECTORY_NAME;
    /**
     * Screen size in pixels, used as the bounds when decoding the picked or captured image.
     */
    int ScreenHeight, ScreenWidth;
    public static File mFileTemp;
    boolean permission = false;
    public static final int RESULT_FROM_GALLERY = 98, RESULT_FROM_CAMERA = 99;
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    /**
     * Last decoded picture; each new camera or gallery result replaces it, and being static it
     * stays set after this activity finishes.
     */
    public static Bitmap bitmapImg;
    public static String TEMP_FILE_Name;
    /**
     * All four permissions are requested together with request code 1 when any of them is missing.
     */
    String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK, Manifest.permission.CAMERA};
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 123;
    /**
     * mTemp is resolved the same way in onCreate and onActivityResult, so the camera writes to and
     * the result is read from the same file as long as the storage state has not changed in
     * between.
     */
    File mTemp, listFile[];
    PowerManager.WakeLock wl;
    PopupWindow pwindow;
    DisplayMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.juyhart_act_main);

        // hasPermissions returns true below API 23, so on those versions no request is made here.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS,
                    1);
        }

        // Joined as a child of a directory below, giving a path such as the storage root plus
        // "/temp_200.jpg".
        TEMP_FILE_Name = "/temp_200.jpg";
        DIRECTORY_NAME = "/" + getResources().getString(R.string.app_name);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is only created here. It is acquired in every onResume and released in onPause.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");

        metrics = getResources().getDisplayMetrics();
        ScreenHeight = metrics.heightPixels;
        ScreenWidth = metrics.widthPixels;

        img_camera = (ImageView) findViewById(R.id.img_camera);
        img_gallery = (ImageView) findViewById(R.id.img_gallery);
        img_my_creation = (ImageView) findViewById(R.id.img_creation);
        img_more = (ImageView) findViewById(R.id.img_more);
        img_privacy = (ImageView) findViewById(R.id.img_privacy);

        // The permission flag follows the write-storage grant alone; when it is missing, a second,
        // separate request is made with its own request code.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permission = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            permission = true;
        }

        // Temporary file that receives the camera picture
        DEVICE_STATE = Environment.getExternalStorageState();
        // External storage is used only when it is mounted for read and write; otherwise the file
        // goes into the app's private files directory.
        if (Environment.MEDIA_MOUNTED.equals(DEVICE_STATE)) {
            mTemp = new File(Environment.getExternalStorageDirectory(), TEMP_FILE_Name);
        } else {
            mTemp = new File(getFilesDir(), TEMP_FILE_Name);
        }

        img_my_creation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the saved-creations grid and finishes this screen; the grid's back actions
                // start a new instance of this activity.
                Intent myWorkIntent = new Intent(JUYHART_MainActivity.this, JUYHART_View_Image.class);
                startActivity(myWorkIntent);
                finish();
            }
        });

        img_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The camera app writes the full-size photo to the EXTRA_OUTPUT URI instead of
                // returning it in the result Intent.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                //get the uri with the FileProvider
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(JUYHART_MainActivity.this, getApplicationContext().getPackageName()+".provider", mTemp));

                // On API 21 and below the same content URI is also attached as ClipData so the
                // read/write grant flags added next apply to it as well; the authority must match
                // the one the FileProvider is registered under.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    cameraIntent.setClipData(ClipData.newRawUri("", FileProvider.getUriForFile(JUYHART_MainActivity.this, getApplicationContext().getPackageName() + ".provider", mTemp)));
                }
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The photo is picked up in onActivityResult under CAMERA_CODE.
                startActivityForResult(cameraIntent, CAMERA_CODE);
            }
        });

        img_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is wrapped in a chooser; the chosen image's URI comes back in the
                // result data under GALLERY_CODE.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(galleryIntent,  getResources().getString(R.string.select_image)), GALLERY_CODE);
            }
        });
        img_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new popup is built on every click and replaces the one held in pwindow, so the
                // handlers below always dismiss the current one.
                LayoutInflater layoutInflater = (LayoutInflater) JUYHART_MainActivity.this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                pwindow = new PopupWindow();
                // A background drawable is set so that, together with setOutsideTouchable, a touch
                // outside closes the popup.
                pwindow.setBackgroundDrawable(new BitmapDrawable());

                View popupView = layoutInflater.inflate(R.layout.juyhart_main_popup, null);
                pwindow.setContentView(popupView);

                LinearLayout shareLayout = (LinearLayout) popupView.findViewById(R.id.layout_share_app);
                ImageView img_share_app = (ImageView) popupView.findViewById(R.id.img_share_app);

                LinearLayout rateLayout = (LinearLayout) popupView.findViewById(R.id.layout_rate_app);
                ImageView img_rate_app = (ImageView) popupView.findViewById(R.id.img_rate_app);

                LinearLayout moreLayout = (LinearLayout) popupView.findViewById(R.id.layout_more_app);
                ImageView img_more_app = (ImageView) popupView.findViewById(R.id.img_more_app);

                LinearLayout privacyLayout = (LinearLayout) popupView.findViewById(R.id.layout_privacy);
                // This local img_privacy hides the field of the same name, so the privacy handler
                // below changes the popup's icon, not the home-screen one.
                ImageView img_privacy = (ImageView) popupView.findViewById(R.id.img_privacy);

                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        img_share_app.setImageResource(R.drawable.menu_share);

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // Share text is "Download", the app name and a store link built from this
                        // package's name.
                        intent.putExtra(Intent.EXTRA_TEXT,"Download "+getResources().getString(R.string.app_name)+" http://play.google.com/store/apps/details?id=" + getPackageName());
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_app)));

                        pwindow.dismiss();
                    }
                });

                rateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        img_rate_app.setImageResource(R.drawable.menu_rate);
                        pwindow.dismiss();

                        // Opens this app's store listing by package id.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });

                moreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        img_more_app.setImageResource(R.drawable.menu_more);
                        pwindow.dismiss();

                        // The target URL comes from the "more" string resource.
                        Intent moreApp = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.more)));
                        startActivity(moreApp);
                    }
                });

                privacyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        img_privacy.setImageResource(R.drawable.menu_privacy);
                        pwindow.dismiss();
                        startActivity(new Intent(JUYHART_MainActivity.this, JUYHART_Privacy.class));
                    }
                });
                // Focusable lets the popup take key events, so Back closes it before reaching the
                // activity.
                pwindow.setFocusable(true);
                pwindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                pwindow.setOutsideTouchable(true);
                // Shown under the More button, shifted 140 pixels to the left.
                pwindow.showAsDropDown(v, -140, 0);
            }
        });
    }

    /**
     * Turns a camera or gallery result into bitmapImg and starts JUYHART_FunMirrorActivity; a
     * cancelled result starts nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_CODE) {

            if (resultCode == RESULT_OK) {

                // Re-resolves the same path the camera was told to write to, using the current
                // storage state.
                DEVICE_STATE = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(DEVICE_STATE)) {
                    mTemp = new File(Environment.getExternalStorageDirectory(), TEMP_FILE_Name);
                } else {
                    mTemp = new File(getFilesDir(), TEMP_FILE_Name);
                }
                Log.e("path", mTemp.getAbsolutePath());
                // Decodes scaled to the screen size, rotates to the stored orientation, then
                // replaces it with a mutable ARGB_8888 copy.
                bitmapImg = JUYHART_AdjustBitmap.decodeFile(mTemp, ScreenHeight, ScreenWidth);
                bitmapImg = JUYHART_AdjustBitmap.adjustImageOrientation(mTemp, bitmapImg);
                bitmapImg = bitmapImg.copy(Bitmap.Config.ARGB_8888, true);

                Intent intent = new Intent(this, JUYHART_FunMirrorActivity.class);
                // For the camera the "path" extra is a file path; for the gallery branch it is a
                // content URI string, so the receiver gets both forms.
                intent.putExtra("path", mTemp.getAbsolutePath());
                startActivity(intent);

            }
        }
        else {
            // Any non-camera request lands here; it needs RESULT_OK and a non-null data URI.
            if (resultCode == RESULT_OK && data.getData() != null) {
                Uri filePath = data.getData();
                try {
                    bitmapImg = JUYHART_AdjustBitmap.getCorrectlyOrientedImage(JUYHART_MainActivity.this, filePath, ScreenHeight);

                    Intent intent = new Intent(this, JUYHART_FunMirrorActivity.class);
                    intent.putExtra("path", filePath.toString());
                    startActivity(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        wl.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wl.release();
    }

    @Override
    public void onBackPressed() {
        // Finishes this activity and those below it in the task with the same affinity, so Back
        // leaves the app rather than returning to an earlier screen.
        finishAffinity();
    }

    /**
     * Returns true below API 23, for a null context or array, or for an empty array; otherwise
     * returns false at the first permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
