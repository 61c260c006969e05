/*
 * Lists the files in a folder named after the app on external storage as a grid of thumbnails,
 * newest first. onCreate starts loadCreation, which fills the static arr_image_paths on a
 * background thread and, back on the UI thread, sets a SingleAlbumAdapter on the grid. Tapping a
 * cell opens JUYHART_Share_Image with that file's index and path and finishes this screen, while
 * back actions start a new JUYHART_MainActivity. A full wake lock is held between onResume and
 * onPause.
 */
package com.zenroza.bodyshapeplasticsurgery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class JUYHART_View_Image extends AppCompatActivity {

    /**
     * arr_files holds the last directory listing; arr_image_paths is one shared list that each
     * load clears and refills.
     */
    public static File[] arr_files;
    String folder;
    public static ArrayList<String> arr_image_paths = new ArrayList<>();
    /**
     * Static so the adapter can read its column width when sizing cells.
     */
    public static GridView galleryGridView;
    ImageView img_back;
    PowerManager.WakeLock wl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.juyhart_view_image);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");

        galleryGridView = (GridView) findViewById(R.id.galleryGridView);
        img_back = (ImageView) findViewById(R.id.img_back);

        // The same app_name string JUYHART_MainActivity puts after a slash for DIRECTORY_NAME;
        // here it is joined as a child of the external storage root.
        folder = getResources().getString(R.string.app_name);

        // The grid has no adapter until the task's onPostExecute runs, so no cell can be tapped
        // before the list is filled.
        new loadCreation().execute();

        galleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Intent intent = new Intent(JUYHART_View_Image.this, JUYHART_Share_Image.class);
                intent.putExtra("position", String.valueOf(i));
                // The path at this index is the one the cell shows, because the adapter and this
                // handler read the same list in the same order.
                intent.putExtra("filepath", arr_image_paths.get(i));
                startActivity(intent);
                finish();
            }
        });

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myWorkIntent = new Intent(JUYHART_View_Image.this, JUYHART_MainActivity.class);
                startActivity(myWorkIntent);
                finish();
            }
        });
    }

    private void getImageFromSd() {

        File imgFile = new File(Environment.getExternalStorageDirectory(), folder);
        arr_image_paths.clear();
        // If the folder does not exist, is not a directory or cannot be listed, the list stays
        // empty and the grid shows nothing.
        if (imgFile.isDirectory()) {
            arr_files = imgFile.listFiles();
            if (arr_files == null) {
                return;
            }
            // Newest first by modification time; no filter is applied, so every entry in the
            // folder becomes a grid cell.
            Arrays.sort(arr_files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            for (int i = 0; i < arr_files.length; i++) {
                arr_image_paths.add(arr_files[i].getAbsolutePath());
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
        super.onBackPressed();
        startActivity(new Intent(JUYHART_View_Image.this, JUYHART_MainActivity.class));
        finish();
    }

    /**
     * Shows a progress dialog, lists the folder off the UI thread, then dismisses the dialog and
     * binds the adapter on the UI thread.
     */
    public class loadCreation extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected Void doInBackground(Void... voids) {
            getImageFromSd();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(JUYHART_View_Image.this);
            pd.setMessage("Loading Creation");
            pd.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd.dismiss();
            // Passes the same list object the adapter later reads directly through arr_image_paths.
            SingleAlbumAdapter adapter = new SingleAlbumAdapter(JUYHART_View_Image.this, arr_image_paths);
            galleryGridView.setAdapter(adapter);
        }
    }

    /**
     * Sizes its count from the list it is given but loads images through arr_image_paths; both
     * refer to the same list object.
     */
    class SingleAlbumAdapter extends BaseAdapter {

        private Activity activity;
        private ArrayList<String> data;

        public SingleAlbumAdapter(Activity a, ArrayList<String> d) {
            activity = a;
            data = d;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the path at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SingleAlbumViewHolder holder;
            // A row is inflated only when there is no view to recycle; its holder is stored in the
            // tag and reused for later positions.
            if (convertView == null) {
                holder = new SingleAlbumViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.juyhart_single_album_row, parent, false);
                holder.galleryImage = (ImageView) convertView.findViewById(R.id.galleryImage);
                // Each cell is made square at the grid's current column width, read when the row
                // is first inflated.
                holder.galleryImage.setLayoutParams(new RelativeLayout.LayoutParams(galleryGridView.getColumnWidth(), galleryGridView.getColumnWidth()));

                convertView.setTag(holder);
            } else {
                holder = (SingleAlbumViewHolder) convertView.getTag();
            }
            // Gives each image view the row index as its id, so recycled views take the id of the
            // position they now show.
            holder.galleryImage.setId(position);

            try {
                // Memory and disk caching are both off, so every bind reads the file again from
                // storage.
                Glide.with(activity)
                        .load(arr_image_paths.get(position))
                        .placeholder(R.drawable.ic_launcher)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(holder.galleryImage);
            } catch (Exception e) {

            }
            return convertView;
        }
    }

    /**
     * Caches the row's image view so recycled rows skip findViewById.
     */
    class SingleAlbumViewHolder {
        ImageView galleryImage;
    }
}
