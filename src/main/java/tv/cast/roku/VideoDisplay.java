/*
 * Shows a three-column grid of the device's videos whose file path contains the folderPath extra,
 * and opens the Cast screen for a tapped one. onCreate queries MediaStore through
 * getAllImagesByFolder, which fills both the pictureFacer list for the adapter and the Alldata
 * name and path maps. A tap hands Alldata, the position and the type "video" to DataHolder, then
 * starts Cast with request code 2. The toolbar cast item opens DiscoveryDialog with code 1, and
 * onActivityResult stores its address and refreshes the cast icon. Back navigation shares the
 * timed interstitial gate and returns RESULT_OK.
 */
package tv.cast.roku;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.HashMap;

import tv.cast.roku.utils.MarginDecoration;
import tv.cast.roku.utils.PicHolder;
import tv.cast.roku.utils.itemClickListener;
import tv.cast.roku.utils.pictureFacer;
import tv.cast.roku.utils.picture_Adapter;

public class VideoDisplay extends AppCompatActivity implements itemClickListener {

    ArrayList<pictureFacer> allpictures;
    RecyclerView imageRecycler;
    ProgressBar load;
    String folderPath;
    /**
     * Filled in cursor order by the single query in onCreate and never cleared; each tap passes it
     * to DataHolder.
     */
    ArrayList<HashMap<String, String>> Alldata = new ArrayList<>();
    TextView folderName;

    private MenuItem mediaRouteMenuItem;
    private Menu menu;
    private Toolbar mToolbar;

    private DataHolder admobApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);

        setupActionBar();

        admobApp = (DataHolder) getApplication();
        Log.d("Interstial", String.valueOf(admobApp.isAdLoaded()));
        if (!admobApp.isAdLoaded()) {
            admobApp.requestNewInterstitial();
        }


        // A missing extra makes the LIKE pattern "%null%", because string concatenation writes
        // null as that text.
        folderPath = getIntent().getStringExtra("folderPath");
        allpictures = new ArrayList<>();
        imageRecycler = findViewById(R.id.recycler);
        MarginDecoration marginDecoration = new MarginDecoration(this);
        imageRecycler.addItemDecoration(marginDecoration);
        imageRecycler.setHasFixedSize(true);
        load = findViewById(R.id.loader);

        // allpictures was created just above, so this branch always runs; the query runs inline
        // and the loader is hidden again before onCreate returns.
        if (allpictures.isEmpty()) {
            load.setVisibility(View.VISIBLE);
            allpictures = getAllImagesByFolder(folderPath);
            imageRecycler.setLayoutManager(new GridLayoutManager(VideoDisplay.this, 3));
            // The activity is passed both as the context and as the itemClickListener, so grid
            // taps come back to onPicClicked.
            imageRecycler.setAdapter(new picture_Adapter(allpictures, VideoDisplay.this, VideoDisplay.this));
            load.setVisibility(View.GONE);
        }
    }

    private void setupActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(getIntent().getStringExtra("folderName"));
        mToolbar.setNavigationIcon(R.drawable.left);
        setSupportActionBar(mToolbar);
    }

    /**
     * The list argument is not used; the data goes through DataHolder, and the position is also
     * sent as an intent extra.
     */
    @Override
    public void onPicClicked(PicHolder holder, int position, ArrayList<pictureFacer> allpictures) {
        ((DataHolder) getApplication()).setData(Alldata);
        ((DataHolder) getApplication()).setPosition(position);
        ((DataHolder) getApplication()).setType("video");
        Intent intent = new Intent(VideoDisplay.this, Cast.class);
        intent.putExtra("position", position);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onPicClicked(String TITLE, String video) {

    }


    /**
     * Matches any video whose DATA path contains path anywhere, as a SQL LIKE pattern, so "Movies"
     * also matches a folder named Movies2. Any % or _ inside path acts as a wildcard.
     */
    public ArrayList<pictureFacer> getAllImagesByFolder(String path) {
        ArrayList<pictureFacer> images = new ArrayList<>();
        Uri allVideosuri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE};
        Cursor cursor = this.getContentResolver().query(allVideosuri, projection, MediaStore.Video.Media.DATA + " like ? ", new String[]{"%" + path + "%"}, null);
        try {
            // The do-while reads once before any check, so an empty or null cursor throws on the
            // first read. The catch then closes the cursor and returns the still-empty list.
            cursor.moveToFirst();
            do {
                // Each row yields both a pictureFacer for the grid and a map in Alldata holding
                // the same name and path.
                pictureFacer pic = new pictureFacer();
                pic.setPictureName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
                pic.setPicturePath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                pic.setPictureSize(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
                pic.setType("video");
                images.add(pic);
                HashMap<String, String> map = new HashMap<>();
                map.put("name", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
                map.put("path", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));

                Alldata.add(map);
            } while (cursor.moveToNext());
            // The cursor is closed before reversing; on the exception path the catch closes it
            // instead.
            cursor.close();
            // Reverses the list, so rows A, B, C from the query show in the grid as C, B, A;
            // Alldata is not reversed and keeps A, B, C.
            ArrayList<pictureFacer> reSelection = new ArrayList<>();
            for (int i = images.size() - 1; i > -1; i--) {
                reSelection.add(images.get(i));
            }
            images = reSelection;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        }


        return images;

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Assumes the cast entry is item 0 of R.menu.inner, the same menu the Stream screen uses.
        getMenuInflater().inflate(R.menu.inner, menu);
        this.menu = menu;
        String RokuIp = String.valueOf(((DataHolder) getApplication()).getRokuIp());
        Log.d("RokuIp", RokuIp);
        if (RokuIp != "null") {
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.cast:
                Intent intent = new Intent(VideoDisplay.this, DiscoveryDialog.class);
                // Request code 1 marks a DiscoveryDialog result in onActivityResult.
                startActivityForResult(intent, 1);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Long CurrentTS = System.currentTimeMillis();
        Long LastTS = ((DataHolder) getApplication()).getTime();
        // Same time gate as the other screens: an ad shows only after DataHolder.AD_INTERVAL
        // milliseconds since the last one shown anywhere, and only if one is loaded.
        if (CurrentTS > LastTS + DataHolder.AD_INTERVAL) {
            if (admobApp.isAdLoaded()) {
                ((DataHolder) getApplication()).setTime(CurrentTS);
                admobApp.displayLoadedAd();
                Log.d("TAG", "The interstitial shown");
                admobApp.mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        admobApp.requestNewInterstitial();
                    }
                });
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
        }
        // RESULT_OK goes back to the folder screen that started this one, whether or not an ad was
        // shown.
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 comes from DiscoveryDialog; the RokuIp extra is stored in DataHolder, and a
        // missing extra is stored as the text "null".
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String RokuIp = String.valueOf(data.getStringExtra("RokuIp"));
                ((DataHolder) getApplication()).setRokuIp(RokuIp);
                if (RokuIp == "null") {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_00_dark));

                } else {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
                }
            }

        }
        // Code 2 is the Cast screen started from onPicClicked; after it returns, the icon is
        // refreshed from whatever address DataHolder now holds.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String RokuIp = String.valueOf(((DataHolder) getApplication()).getRokuIp());
                Log.d("RokuIp", RokuIp);
                if (RokuIp == "null") {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_00_dark));

                } else {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
                }
            }

        }
    }

}
