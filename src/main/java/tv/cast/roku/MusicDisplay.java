/*
 * Lists audio files from MediaStore whose path contains a given folder, and starts casting when
 * one is tapped. onCreate reads the "folderPath" extra, runs getAllImagesByFolder and shows the
 * result in a three-column grid through picture_Adapter, with this activity as the click listener.
 * One query fills two lists: pictureFacer items for the grid, reversed at the end, and name/path
 * maps in Alldata in query order. On a tap, Alldata, the position and the type "music" are stored
 * in DataHolder, and Cast is started with request code 2. The cast menu, the results handling and
 * the back-press ad timing work as in IpMuSelector.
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

public class MusicDisplay extends AppCompatActivity implements itemClickListener {
    RecyclerView imageRecycler;
    TextView folderName;
    String folderPath;
    ArrayList<pictureFacer> allpictures;
    ProgressBar load;
    /**
     * Filled by getAllImagesByFolder with one name/path map per audio row and handed to DataHolder
     * on each tap.
     */
    ArrayList<HashMap<String, String>> Alldata = new ArrayList<HashMap<String, String>>();
    private Toolbar mToolbar;
    private MenuItem mediaRouteMenuItem;
    private Menu menu;
    private DataHolder admobApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);

        setupActionBar();
        admobApp = (DataHolder) getApplication();
        Log.d("Interstial",String.valueOf(admobApp.isAdLoaded()));
        if(!admobApp.isAdLoaded()){
            admobApp.requestNewInterstitial();
        }

        folderPath = getIntent().getStringExtra("folderPath");

        allpictures = new ArrayList<>();
        imageRecycler = findViewById(R.id.recycler);
        imageRecycler.addItemDecoration(new MarginDecoration(this));
        imageRecycler.setHasFixedSize(true);
        load = findViewById(R.id.loader);
        // allpictures was just created empty, so this block runs on each onCreate and makes a new
        // query.
        if (allpictures.isEmpty()) {
            load.setVisibility(View.VISIBLE);
            allpictures = getAllImagesByFolder(folderPath);
            // Three grid columns, with spacing added by MarginDecoration.
            imageRecycler.setLayoutManager(new GridLayoutManager(this, 3));
            imageRecycler.setAdapter(new picture_Adapter(allpictures, this, this));
            load.setVisibility(View.GONE);
        }
    }

    private void setupActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        // The title comes from the "folderName" extra sent by the starting activity.
        mToolbar.setTitle(getIntent().getStringExtra("folderName"));
        mToolbar.setNavigationIcon(R.drawable.left);
        setSupportActionBar(mToolbar);
    }

    @Override
    public void onPicClicked(PicHolder holder, final int position, ArrayList<pictureFacer> pictureFacerArrayList) {
        ((DataHolder) MusicDisplay.this.getApplication()).setData(Alldata);
        ((DataHolder) MusicDisplay.this.getApplication()).setPosition(position);
        ((DataHolder)MusicDisplay.this.getApplication()).setType("music");
        Intent intent = new Intent(MusicDisplay.this, Cast.class);
        intent.putExtra("position", position);
        startActivityForResult(intent, 2);
    }

    /**
     * This overload of the listener takes no action on this screen.
     */
    @Override
    public void onPicClicked(String s, String s2) {

    }

    /**
     * The LIKE pattern "%path%" matches any DATA value containing path anywhere. For example,
     * "Music" matches both .../Music/a.mp3 and .../OldMusic/b.mp3.
     */
    public ArrayList<pictureFacer> getAllImagesByFolder(String path) {
        ArrayList<pictureFacer> images = new ArrayList<>();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE};

        Cursor cursor = getContentResolver().query(uri, projection, MediaStore.Audio.Media.DATA + " like ? ", new String[]{"%" + path + "%"}, null);
        try {
            // An empty result makes moveToFirst return false, and the getString calls then throw.
            // The exception is caught, the cursor is closed and an empty list is returned.
            cursor.moveToFirst();
            do {
                pictureFacer pic = new pictureFacer();
                pic.setPictureName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                pic.setPicturePath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                pic.setPictureSize(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
                pic.setType("music");
                images.add(pic);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                map.put("path", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                // Alldata is appended to and never cleared here, so each call adds to what earlier
                // calls stored.
                Alldata.add(map);
            }
            while (cursor.moveToNext());
            cursor.close();
            // The grid list is rebuilt from last to first. For example, query rows A, B, C appear
            // in the grid as C, B, A, while Alldata keeps A, B, C.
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
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.inner, menu);
        this.menu = menu;
        String rokuIP = String.valueOf(((DataHolder) MusicDisplay.this.getApplication()).getRokuIp());
        Log.d("RokuIp",rokuIP);
        if(rokuIP != "null") {
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
        }
        return true;
    }
    /**
     * Responsible for handling a menu selection.
     * @param item Item in the menu that was selected.
     * @return true if handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cast:
                Intent intent = new Intent(MusicDisplay.this,DiscoveryDialog.class);
                startActivityForResult(intent , 1);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        Long t = System.currentTimeMillis();
        Long admobTime = ((DataHolder) MusicDisplay.this.getApplication()).getTime();
        // The same AD_INTERVAL throttling for interstitials as in IpMuSelector.
        if(t > (admobTime + DataHolder.AD_INTERVAL)) {
            if (admobApp.isAdLoaded()) {
                ((DataHolder) MusicDisplay.this.getApplication()).setTime(t);
                admobApp.displayLoadedAd();
                Log.d("TAG", "The interstitial shown");
                admobApp.mInterstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    // Load the next interstitial.
                    admobApp.requestNewInterstitial();
                    }

                });
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
        }
        // RESULT_OK lets the caller refresh its cast icon as this activity does for request 2.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // A missing "RokuIp" extra becomes the text "null" and is stored and shown as
                // disconnected.
                String rokuIP = String.valueOf(data.getStringExtra("RokuIp"));
                ((DataHolder) MusicDisplay.this.getApplication()).setRokuIp(rokuIP);
                if(rokuIP == "null"){
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_00_dark));
                }else{
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
                }

            }
        }
        if (requestCode == 2) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Cast returns no IP in its result, so the IP held by DataHolder decides the icon.
                String rokuIP = String.valueOf(((DataHolder) MusicDisplay.this.getApplication()).getRokuIp());
                Log.d("RokuIp",rokuIP);
                if(rokuIP == "null"){
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_00_dark));
                }else{
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
                }
            }
        }
    }
}
