/*
 * Shows a three-column grid that first lists the device's image albums and, after a tap, the
 * images of that album, where taps toggle picks up to a limit. The images field doubles as the
 * mode: null means the album grid is showing, and non-null means one album's images are showing;
 * onItemClick and onBackPressed both branch on it. loadAlbums fills bucketIds and albums together,
 * so index i of each describes the same album, and showImages relies on that to turn a grid
 * position into a bucket id. selectedPaths outlives each album view, so picks made in several
 * albums add up.
 */
package com.dalrotra.Activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.adevole.customresources.CustomTextView;
import com.dalrotra.Model.CoverInfo;
import com.dalrotra.Model.Image;
import com.dalrotra.Model.ImageItem;
import com.dalrotra.R;
import com.dalrotra.chat.AlbumSelectAdapter;
import com.dalrotra.chat.ImageSelectAdapter;

import java.util.ArrayList;

/**
 * Picks up to "limit" gallery images: first a grid of albums, then the images of the tapped album.
 * "Done" returns RESULT_OK with the picked files as the ParcelableArrayList "images" of Image.
 */
public class AlbumSelectActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final int COLUMNS = 3;
    private GridView gridView;
    private CustomTextView titleText;
    private int limit;
    private final ArrayList<String> bucketIds = new ArrayList<>();
    private final ArrayList<CoverInfo> albums = new ArrayList<>();
    private ArrayList<ImageItem> images;
    private ImageSelectAdapter imageAdapter;
    /** Picked paths, kept while the user moves between albums. */
    private final ArrayList<String> selectedPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_select);
        // Without a "limit" extra the caller gets at most 5 picks.
        limit = getIntent().getIntExtra("limit", 5);
        titleText = findViewById(R.id.toolbar_title);
        gridView = findViewById(R.id.grid);
        gridView.setNumColumns(COLUMNS);
        gridView.setOnItemClickListener(this);
        findViewById(R.id.toolbar_back).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);
        loadAlbums();
        showAlbums();
    }

    private int itemSize() {
        // Integer division of the screen width, so cells are square and evenly split: a 1080 px
        // wide screen gives 360 px cells.
        return getResources().getDisplayMetrics().widthPixels / COLUMNS;
    }

    /** One album per media bucket; the cover is its newest image. */
    private void loadAlbums() {
        String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA};
        // Rows come newest first, so the first row seen for a bucket, the one kept as its cover,
        // is that bucket's newest image.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With no cursor, both lists stay empty and the album grid shows nothing.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String bucketId = cursor.getString(0);
            // Only the first row per bucket adds an entry, and both lists grow in the same step,
            // which keeps their indexes aligned.
            if (!bucketIds.contains(bucketId)) {
                bucketIds.add(bucketId);
                albums.add(new CoverInfo(cursor.getString(1), cursor.getString(2)));
            }
        }
        cursor.close();
    }

    private void showAlbums() {
        // Clearing images switches back to album mode, so the next tap opens an album instead of
        // toggling an image.
        images = null;
        titleText.setText(getString(R.string.select_album));
        AlbumSelectAdapter albumAdapter = new AlbumSelectAdapter(this, albums);
        albumAdapter.setItemSize(itemSize());
        gridView.setAdapter(albumAdapter);
    }

    private void showImages(int album) {
        images = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media.BUCKET_ID + " = ?",
                new String[]{bucketIds.get(album)}, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // An image starts picked when its path is already in selectedPaths, so reopening
                // an album shows earlier picks again.
                images.add(new ImageItem(path, selectedPaths.contains(path)));
            }
            cursor.close();
        }
        titleText.setText(albums.get(album).name);
        imageAdapter = new ImageSelectAdapter(this, images);
        imageAdapter.setItemSize(itemSize());
        gridView.setAdapter(imageAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In album mode the tapped position is an album index into bucketIds and albums.
        if (images == null) {
            showImages(position);
            return;
        }
        ImageItem item = images.get(position);
        if (item.isSelected) {
            item.isSelected = false;
            selectedPaths.remove(item.path);
        } else if (selectedPaths.size() >= limit) {
            Toast.makeText(this, getString(R.string.image_limit, limit), Toast.LENGTH_SHORT).show();
            return;
        } else {
            item.isSelected = true;
            selectedPaths.add(item.path);
        }
        // The adapter draws from the same ImageItem objects, so a refresh is enough to show the
        // changed mark.
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                onBackPressed();
                break;
            case R.id.done:
                ArrayList<Image> picked = new ArrayList<>();
                // Results keep the order of picking and may mix albums; picking nothing still
                // returns RESULT_OK with an empty list.
                for (String path : selectedPaths) {
                    picked.add(new Image(path));
                }
                Intent data = new Intent();
                data.putParcelableArrayListExtra("images", picked);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from an album's images returns to the album list; from the list it cancels.
        if (images != null) {
            showAlbums();
        } else {
            super.onBackPressed();
        }
    }
}
