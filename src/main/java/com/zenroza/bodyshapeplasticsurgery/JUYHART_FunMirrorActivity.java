/*
 * Shows the bitmap that the home screen left in JUYHART_MainActivity.bitmapImg, and lets the
 * convex and concave buttons redraw it through mirror, which always starts from that shared
 * original rather than from the last result. bitmapShown holds whatever is on screen, and save
 * writes exactly that bitmap, then hands its path to the share screen. The screen keeps the
 * display awake only between onResume and onPause, and both back routes restart the home screen
 * instead of relying on the back stack.
 */
package com.zenroza.bodyshapeplasticsurgery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Editing screen. It shows JUYHART_MainActivity.bitmapImg, bends it like a convex or a concave fun
 * mirror, and saves the shown picture into the creations folder.
 */
public class JUYHART_FunMirrorActivity extends AppCompatActivity {

    ImageView img_back, img_save, img_main, img_convex, img_concave;
    /**
     * Starts as the shared original and is replaced by each mirror call; save compresses this one,
     * so the saved file matches what the user sees.
     */
    Bitmap bitmapShown;
    PowerManager.WakeLock wl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.juyhart_activity_fun_mirror);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Taken here but acquired only in onResume and released in onPause, so the calls stay
        // paired.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");

        img_back = (ImageView) findViewById(R.id.img_back);
        img_save = (ImageView) findViewById(R.id.img_save);
        img_main = (ImageView) findViewById(R.id.img_main);
        img_convex = (ImageView) findViewById(R.id.img_convex);
        img_concave = (ImageView) findViewById(R.id.img_concave);

        // Shared static set by the home screen before it starts this one; this screen reads it
        // rather than a path from its intent.
        bitmapShown = JUYHART_MainActivity.bitmapImg;
        img_main.setImageBitmap(bitmapShown);

        img_convex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mirror(1.8);
            }
        });

        img_concave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mirror(0.6);
            }
        });

        img_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JUYHART_FunMirrorActivity.this, JUYHART_MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Remaps the original's pixels inside the ellipse that fills the picture: a pixel at relative
     * distance d from the middle shows the one at d^power, so power above 1 swells the middle
     * (convex) and below 1 slims it (concave). Every call starts again from the original.
     */
    void mirror(double power) {
        // Reading the shared original each time means the effects never stack: convex after
        // concave equals convex alone.
        Bitmap original = JUYHART_MainActivity.bitmapImg;
        int width = original.getWidth(), height = original.getHeight();
        int[] src = new int[width * height];
        int[] dst = new int[width * height];
        original.getPixels(src, 0, width, 0, 0, width, height);
        float cx = width / 2f, cy = height / 2f;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dividing by the half sizes maps the picture's inscribed ellipse onto the unit
                // circle, so d below 1 means inside it.
                double dx = (x - cx) / cx, dy = (y - cy) / cy;
                double d = Math.sqrt(dx * dx + dy * dy);
                // scale is d^(power-1). For power 1.8 and d 0.5, scale is about 0.57, so the pixel
                // copies one at 0.29 and the middle swells. For 0.6, scale is about 1.32 and it
                // copies from 0.66. The centre and everything outside the ellipse keep scale 1.
                double scale = d > 0 && d < 1 ? Math.pow(d, power) / d : 1;
                // Math.min caps the truncated source at the last column, and the next line does
                // the same for the last row.
                int sx = Math.min(width - 1, (int) (cx + (x - cx) * scale));
                int sy = Math.min(height - 1, (int) (cy + (y - cy) * scale));
                // Both arrays are row-major with stride width, as getPixels filled src.
                dst[y * width + x] = src[sy * width + sx];
            }
        }
        bitmapShown = Bitmap.createBitmap(dst, width, height, Bitmap.Config.ARGB_8888);
        img_main.setImageBitmap(bitmapShown);
    }

    /**
     * Writes the shown picture as a new JPEG into the creations folder, then opens it in
     * JUYHART_Share_Image.
     */
    void save() {
        // The path is built by string concatenation, so DIRECTORY_NAME has to carry its own
        // leading separator.
        File dir = new File(Environment.getExternalStorageDirectory() + JUYHART_MainActivity.DIRECTORY_NAME);
        dir.mkdirs();
        // A millisecond timestamp gives each save a new name, so older creations are never
        // overwritten.
        File file = new File(dir, "Image_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmapShown.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure nothing is broadcast and the screen stays open.
            return;
        }
        // The media scanner broadcast lets gallery apps see the new file.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        Toast.makeText(this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, JUYHART_Share_Image.class);
        // The share screen reads the picture's location from the "filepath" extra.
        intent.putExtra("filepath", file.getAbsolutePath());
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen; the home screen is then started explicitly
        // because it may not be beneath on the stack.
        super.onBackPressed();
        startActivity(new Intent(JUYHART_FunMirrorActivity.this, JUYHART_MainActivity.class));
        finish();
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
}
