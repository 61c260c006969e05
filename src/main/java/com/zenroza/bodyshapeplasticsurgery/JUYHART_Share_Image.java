/*
 * Shows one saved image full size and lets the user share or delete it. The file path arrives in
 * the "filepath" extra; it is decoded once in onCreate and kept in path and file for the button
 * handlers. Delete asks for confirmation in a dialog, removes the file, asks the media scanner to
 * rescan the path and returns to JUYHART_View_Image, and the back arrow and Back also start a new
 * grid screen. A full wake lock is held between onResume and onPause.
 */
package com.zenroza.bodyshapeplasticsurgery;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

public class JUYHART_Share_Image extends AppCompatActivity {

    ImageView img_back, img_main, img_share, img_delete;
    File file;
    Bundle extras;
    String path;
    /**
     * Created in onCreate, acquired in each onResume and released in each onPause.
     */
    PowerManager.WakeLock wl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.juyhart_activity_share_image);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");

        img_back = (ImageView) findViewById(R.id.img_back);
        img_main = (ImageView) findViewById(R.id.img_main);
        img_share = (ImageView) findViewById(R.id.img_share);
        img_delete = (ImageView) findViewById(R.id.img_delete);
        // Called only after findViewById, because it sets layout params on img_share and
        // img_delete.
        setButtonSize();

        extras = getIntent().getExtras();
        // Without extras, path and file stay null and img_main shows nothing.
        if (extras != null) {

            path = extras.getString("filepath");
            file = new File(path);

            // Decoded at full size with no scaling; if the file cannot be decoded, bmp is null and
            // the view stays empty.
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            img_main.setImageBitmap(bmp);
        }
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myWorkIntent = new Intent(JUYHART_Share_Image.this, JUYHART_View_Image.class);
                startActivity(myWorkIntent);
                finish();
            }
        });

        img_delete.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Untitled dialog with a transparent decor so the layout's own background is what
                // shows.
                final Dialog d_delete = new Dialog(JUYHART_Share_Image.this);
                d_delete.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d_delete.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                d_delete.setContentView(R.layout.juyhart_dialog_delete);

                ImageButton yes = (ImageButton) d_delete.findViewById(R.id.img_btn_yes);
                ImageButton no = (ImageButton) d_delete.findViewById(R.id.img_btn_no);

                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only when the file exists and is actually deleted are the toast, rescan
                        // and return to the grid done; otherwise the dialog just closes.
                        if (file.exists()) {
                            if (file.delete()) {
                                Toast.makeText(JUYHART_Share_Image.this, getResources().getString(R.string.delete), 100).show();

                                // Rescanning the now missing path lets the media store drop its
                                // entry.
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                                Intent myWorkIntent = new Intent(JUYHART_Share_Image.this, JUYHART_View_Image.class);
                                // With CLEAR_TOP, an existing grid instance in the task has the
                                // activities above it removed instead of another being stacked.
                                myWorkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(myWorkIntent);

                                finish();
                            }
                        }
                        d_delete.dismiss();
                    }
                });
                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d_delete.dismiss();
                    }
                });
                d_delete.show();
            }
        });

        img_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared as a FileProvider content URI built from path; the authority must match
                // the registered provider.
                File file = new File(path);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(JUYHART_Share_Image.this, getPackageName() + ".provider", file));
                startActivity(Intent.createChooser(intent, "Share image using"));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The superclass call already finishes this activity; a new grid screen is then started.
        super.onBackPressed();
        startActivity(new Intent(JUYHART_Share_Image.this, JUYHART_View_Image.class));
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

    /**
     * Sizes the share and delete buttons from a 1080x1920 reference of 192 pixels each, e.g. on a
     * 720x1280 screen 720*192/1080 = 128 and 1280*192/1920 = 128; integer division drops any
     * fraction.
     */
    void setButtonSize() {
        LinearLayout.LayoutParams btn_params = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 192 / 1080, getResources().getDisplayMetrics().heightPixels * 192 / 1920);
        btn_params.gravity = Gravity.CENTER;

        img_share.setLayoutParams(btn_params);
        img_delete.setLayoutParams(btn_params);
    }
}
