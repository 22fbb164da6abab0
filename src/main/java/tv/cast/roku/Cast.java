/*
 * Lets the phone cast the selected item of a shared media list to a Roku and act as its remote.
 * onCreate reads the list, media type and position from the DataHolder application object.
 * castback redraws the centre image and casts the current item, while castnext and castprev draw
 * its neighbours; the next and previous buttons move Position and repeat all three calls.
 * loadRemoteMedia starts the phone's web server through ServerSetup on first use, rewrites the
 * local file path into a URL on that server and posts it to the Roku with performRokuRequest.
 * While no Roku address is stored, casting and the remote buttons open a tap-target intro that
 * leads to DiscoveryDialog, and its result comes back through onActivityResult.
 */
package tv.cast.roku;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdListener;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Cast extends AppCompatActivity {
    private Toolbar mToolbar;
    private MenuItem mediaRouteMenuItem;
    private Menu menu;
    /**
     * Each entry is read through its "name" key (title, Roku media name and format) and its "path"
     * key (local file used for thumbnails and the cast URL).
     */
    private ArrayList<HashMap<String, String>> Alldata = new ArrayList<>();
    /**
     * Index into Alldata after onCreate mirrors it. Next lowers it and previous raises it, and it
     * stays within 0 to size-1.
     */
    private int Position;
    /**
     * Compared against "image", "video" and "music". In loadRemoteMedia any other value takes the
     * music branch.
     */
    private String Type;
    private ImageView CastBack, CastNext, CastPrev;
    private ImageView Rewind, Forward, PlayPause;
    private String Tag = "CastActivity";
    /**
     * Phone's Wi-Fi address, copied from DataHolder in loadRemoteMedia and used as the host of
     * every file URL sent to the Roku.
     */
    private String Ip;

    /**
     * Assigned only in ServerSetup, the first time a Wi-Fi address is found.
     */
    private SimpleWebServer server = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cast);

        Alldata = ((DataHolder) this.getApplication()).getData();
        Type = ((DataHolder) this.getApplication()).getType();
        Position = ((DataHolder) this.getApplication()).getPosition();
        Log.d("yoposition", String.valueOf(Position));
        // The stored position counts from the other end of the list. With 5 items and a stored
        // position of 1, this gives index 5 - 1 - 1 = 3.
        Position = Alldata.size() - Position - 1;

        setupActionBar();

        // Must be set before the ad checks here and before onBackPressed, which relies on it.
        admobApp = ((DataHolder) this.getApplication());
        Log.d("Interstial", String.valueOf(admobApp.isAdLoaded()));
        if (!admobApp.isAdLoaded()) {
            admobApp.requestNewInterstitial();
        }


        // For images the rewind, play/pause and forward row is hidden.
        if (Type == "image") {
            ConstraintLayout remoteHide = findViewById(R.id.player_controls);
            remoteHide.setVisibility(View.GONE);
        }
        Log.d("yoposition", String.valueOf(Alldata.get(Position)));

        CastBack = findViewById(R.id.castBack);
        CastNext = findViewById(R.id.castNext);
        CastPrev = findViewById(R.id.castPrev);



        // castback also casts, so opening this screen casts the item at once when a Roku address
        // is already stored.
        castback();
        castnext();
        castprev();


        CastNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("yoposition", String.valueOf(Position) + " " + String.valueOf(Position - 1));
                // Next walks toward index 0 and does nothing when already there. Redrawing all
                // three views keeps the side thumbnails in step with the new centre item.
                if (Position != 0) {
                    Position = Position - 1;
                    castback();
                    castnext();
                    castprev();
                }
            }
        });
        CastPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("yoposition", String.valueOf(Position) + " " + String.valueOf(Position + 1));
                // Previous walks toward the end of the list and stops at the last index.
                if (Position != Alldata.size()-1) {
                    Position = Position + 1;
                    castback();
                    castnext();
                    castprev();
                }
            }
        });

        // Control Commands
        Rewind = findViewById(R.id.rewind);
        PlayPause = findViewById(R.id.playpause);
        Forward = findViewById(R.id.forward);

        // Each remote button sends one Roku keypress name through remoteControl.
        Rewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteControl("rev");
            }
        });
        PlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteControl("play");
            }
        });
        Forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteControl("fwd");
            }
        });

    }

    /**
     * Puts the inner menu on the toolbar and highlights its cast item. Tapping the highlight opens
     * DiscoveryDialog with request code 1, which onActivityResult handles.
     */
    public void introduction() {
        mToolbar.inflateMenu(R.menu.inner);
        TapTargetView.showFor(this, // `this` is an Activity
                TapTarget.forToolbarMenuItem(
                        mToolbar, R.id.cast, getString(R.string.app_tapcast_title), getString(R.string.app_tapcast_discription))
                        .cancelable(true)
                        .tintTarget(true),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        Intent intent = new Intent(Cast.this, DiscoveryDialog.class);
                        startActivityForResult(intent, 1);
                    }
                });
    }

    private void remoteControl(String command) {
        String RokuIp = String.valueOf(((DataHolder) this.getApplication()).getRokuIp());
        // String.valueOf turns a missing address into the text "null", and that text marks that no
        // Roku is chosen yet.
        if (RokuIp == "null") {
            introduction();
        } else {
            String url = "http://" + RokuIp + ":8060/keypress/" + command;
            performRokuRequest(url, false);
        }
    }

    private void setupActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        // Uses the current item's name. castback calls this again so the title follows Position.
        mToolbar.setTitle(Alldata.get(Position).get("name"));
        mToolbar.setNavigationIcon(R.drawable.left);
        setSupportActionBar(mToolbar);
    }

    private void castback() {
        setupActionBar();

        // Casts the item at the Position field before the preview is drawn.
        loadRemoteMedia(0, true);
        if (Type == "music") {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            // For music the preview is the file's embedded picture, decoded from its bytes.
            // Without one, the bundled music drawable is used.
            mmr.setDataSource(Alldata.get(Position).get("path"));
            byte[] data = mmr.getEmbeddedPicture();
            if(data != null)
            {
                Bitmap albumArt = BitmapFactory.decodeByteArray(data, 0, data.length);
                Glide.with(this)
                        .load(albumArt)
                        .apply(new RequestOptions()
                                .centerCrop())
                        .into(CastBack);
            } else {
                Glide.with(this)
                        .load(R.drawable.music)
                        .apply(new RequestOptions()
                                .centerCrop())
                        .into(CastBack);
            }

        } else {
            // Images and videos pass the file path straight to Glide, with a loading placeholder
            // until it is ready.
            Glide.with(this)
                    .load(Alldata.get(Position).get("path"))
                    .apply(new RequestOptions()
                            .centerCrop())
                    .placeholder(R.drawable.loading)
                    .into(CastBack);
        }
    }

    private void castnext() {
        // The next view shows item Position-1 and is cleared at index 0, since no such item
        // exists.
        if (Position != 0) {
            if (Type == "music") {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(Alldata.get(Position - 1).get("path"));
                byte[] data = mmr.getEmbeddedPicture();
                if (data != null) {
                    Bitmap albumArt = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Glide.with(this)
                            .load(albumArt)
                            .apply(new RequestOptions()
                                    .centerCrop())
                            .into(CastNext);
                } else {
                    Glide.with(this)
                            .load(R.drawable.music)
                            .apply(new RequestOptions()
                                    .centerCrop())
                            .into(CastNext);
                }
            } else {
                Glide.with(this)
                        .load(Alldata.get(Position - 1).get("path"))
                        .apply(new RequestOptions()
                                .centerCrop())
                        .placeholder(R.drawable.loading)
                        .into(CastNext);
            }
        } else {
            CastNext.setImageDrawable(null);
        }
    }

    private void castprev() {
        // The previous view shows item Position+1 and is cleared at the last index.
        if (Position != Alldata.size()-1) {
            if (Type == "music") {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(Alldata.get(Position + 1).get("path"));
                byte[] data = mmr.getEmbeddedPicture();
                if (data != null) {
                    Bitmap albumArt = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Glide.with(this)
                            .load(albumArt)
                            .apply(new RequestOptions()
                                    .centerCrop())
                            .into(CastPrev);
                } else {
                    Glide.with(this)
                            .load(R.drawable.music)
                            .apply(new RequestOptions()
                                    .centerCrop())
                            .into(CastPrev);
                }

            } else {
                Glide.with(this)
                        .load(Alldata.get(Position + 1).get("path"))
                        .apply(new RequestOptions()
                                .centerCrop())
                        .placeholder(R.drawable.loading)
                        .into(CastPrev);
            }
        } else {
            CastPrev.setImageDrawable(null);
        }
    }

    /**
     * Needs the server address first, so ServerSetup runs before anything else. The item cast is
     * always the one at the Position field.
     */
    private void loadRemoteMedia(int position, boolean autoPlay) {
        ServerSetup();
        Ip = String.valueOf(((DataHolder) this.getApplication()).getIp());
        Log.d(Tag, "ip " + Ip);
        // Without a Wi-Fi address, for example when Wi-Fi was off during ServerSetup, nothing is
        // cast and the intro is not shown.
        if (Ip == "null") {
            return;
        }
        String RokuIp = String.valueOf(((DataHolder) this.getApplication()).getRokuIp());
        Log.d(Tag, "RokuIp " + RokuIp);
        if (RokuIp == "null") {
            introduction();
        } else {

            String path = Alldata.get(Position).get("path");
            String name = Alldata.get(Position).get("name");
            Log.d("name", name);
            // Splits the name on dots. For "trip.final.mp4" the parts are trip, final and mp4, so
            // the first part becomes the title and the last becomes the format. A name with no dot
            // uses the whole name for both.
            String[] nameformat = name.split("\\.");

            String http = "http://";
            String port = ":8000";
            String ext = http + Ip + port;
            String url = path.replace("/storage", ext);
            if (Type == "image") {
                // Spaces become %20 first, so after URLEncoder the query carries %2520, which
                // decodes once back into a URL containing %20.
                String encodedURL = URLEncoder.encode(url.replace(" ", "%20"));
                // The t=p form is used for images here and for the thumbnails sent for video and
                // music.
                performRokuRequest("http://" + RokuIp + ":8060/input/15985?t=p&u=" + encodedURL, false);
            } else if (Type == "video") {
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                File filesDir = new File(this.getExternalFilesDir(null) + "/video/");
                if (!filesDir.exists()) {
                    filesDir.mkdirs();
                }
                if (filesDir.exists()) {
                    // The folder is emptied before each write, so only the newest thumbnail
                    // remains. The random UUID gives every cast a new file name and URL.
                    File[] files = filesDir.listFiles();
                    for (File file : files) {
                        file.delete();
                    }
                    File filepath = new File(
                            this.getExternalFilesDir(null) + "/video/" + "thumb" + UUID.randomUUID().toString()
                                    + ".jpeg");
                    Log.d("filesDir", String.valueOf(filepath));

                    // The Roku is sent the thumbnail only once it is written.
                    try (OutputStream finalOut = new FileOutputStream(filepath)) {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, finalOut);
                        String thumbnailurl = String.valueOf(filepath).replace("/storage", ext);
                        Log.d("VideoThumbnail", thumbnailurl);
                        String encodedthumbnailURL = URLEncoder.encode(thumbnailurl.replace(" ", "%20"));
                        performRokuRequest("http://" + RokuIp + ":8060/input/15985?t=p&u=" + encodedthumbnailURL, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                String encodedURL = URLEncoder.encode(url.replace(" ", "%20"));
                // For "clip.mp4" this sends videoName=clip and videoFormat=mp4 along with the
                // encoded file URL.
                String networkURL = "http://" + RokuIp + ":8060/input/15985?t=v&u=" + encodedURL + "&videoName=" + URLEncoder.encode(nameformat[0]) + "&k=(null)&videoFormat=" + nameformat[nameformat.length - 1];
                Log.d("networkurl", networkURL);
                // Only the main media request shows toasts. The thumbnail requests are silent.
                performRokuRequest(networkURL, true);

            } else {
                // Music branch, which also runs for any type other than image or video. Embedded
                // album art is saved and sent the same way as a video thumbnail.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(path);
                byte[] data = mmr.getEmbeddedPicture();
                if(data != null)
                {
                    Bitmap thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length);

                    File filesDir = new File(this.getExternalFilesDir(null) + "/music/");
                    if (!filesDir.exists()) {
                        filesDir.mkdirs();
                    }
                    if (filesDir.exists()) {
                        File[] files = filesDir.listFiles();
                        for (File file : files) {
                            file.delete();
                        }
                        File filepath = new File(
                                this.getExternalFilesDir(null) + "/music/" + "thumb" + UUID.randomUUID().toString()
                                        + ".jpeg");
                        Log.d("filesDir", String.valueOf(filepath));

                        try (OutputStream finalOut = new FileOutputStream(filepath)) {
                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, finalOut);
                            String thumbnailurl = String.valueOf(filepath).replace("/storage", ext);
                            Log.d("VideoThumbnail", thumbnailurl);
                            String encodedthumbnailURL = URLEncoder.encode(thumbnailurl.replace(" ", "%20"));
                            performRokuRequest("http://" + RokuIp + ":8060/input/15985?t=p&u=" + encodedthumbnailURL, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // When the track has no embedded art, a fixed remote background image is sent
                    // instead.
                    String encodedthumbnailURL = URLEncoder.encode("http://media-host.example/musicbackground.png");
                    performRokuRequest("http://" + RokuIp + ":8060/input/15985?t=p&u=" + encodedthumbnailURL, false);


                }

                String encodedURL = URLEncoder.encode(url.replace(" ", "%20"));
                // Same shape as the video request, but it uses t=a with songname and songFormat
                // parameters.
                String networkURL = "http://" + RokuIp + ":8060/input/15985?t=a&u=" + encodedURL + "&songname=" + URLEncoder.encode(nameformat[0]) + "&songFormat=" + nameformat[nameformat.length - 1];
                Log.d("networkurl", networkURL);
                performRokuRequest(networkURL, true);
            }
        }
    }

    /**
     * The thread only adds the request to the shared Volley queue. Volley does the network work on
     * its own threads and runs the listeners on the main thread, which is why they can show
     * toasts.
     */
    public void performRokuRequest(String url, Boolean toast) {
        if (toast) {
            Toast.makeText(this, "Casting to Roku", Toast.LENGTH_SHORT).show();
        }
        final Thread performrequest = new Thread() {
            public void run() {
                RequestQueue queue = ((DataHolder) getApplication()).getQueue();

                // A POST with no body. The Roku reads everything from the URL.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (toast) {
                                    Toast.makeText(Cast.this, "Playing on Roku", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (toast) {
                            Toast.makeText(Cast.this, "Casting Failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                queue.add(stringRequest);
            }
        };
        performrequest.start();

    }

    /**
     * Finds the phone's Wi-Fi address and starts the file server only while DataHolder has no
     * address. Once one is stored, later calls do nothing.
     */
    public void ServerSetup() {
        File path = new File("/storage");
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        String Ip = String.valueOf(((DataHolder) this.getApplication()).getIp());
        Log.d("yoip", Ip);
        if (Ip == "null") {
            if (wm.isWifiEnabled()) {
                // Converts the integer address from the Wi-Fi connection info into dotted form,
                // for example 192.168.1.5.
                Ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                Log.d("yoip", Ip);
                ((DataHolder) this.getApplication()).setIp(Ip);
                Log.d("MainActivity", Ip);
                try {
                    Log.d("MainActivity", String.valueOf(path));
                    // The served root is /storage, the same prefix that loadRemoteMedia replaces
                    // with this host and port 8000.
                    server = new WebServer(Ip, 8000, path, (DataHolder) getApplication());
                    server.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The address stays unset, so the next cast attempt runs this check again.
                Toast toast = Toast.makeText(this, "Make Sure You are connected to WiFi", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.inner, menu);
        this.menu = menu;
        String RokuIp = String.valueOf(((DataHolder) this.getApplication()).getRokuIp());
        Log.d("RokuIp", RokuIp);
        // Item 0 of the inner menu is the cast button. It gets the connected icon when a Roku is
        // already stored.
        if (RokuIp != "null") {
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.cast:
                // Request code 1 makes onActivityResult store the chosen Roku and cast.
                startActivityForResult(new Intent(Cast.this, DiscoveryDialog.class), 1);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // An ad is shown only if more than AD_INTERVAL ms (90 s) have passed since the last one.
        // If the last ad was at t, a back press at t+60000 shows none, and one at t+95000 does.
        Long TrueTime = System.currentTimeMillis();
        Long PrevTime = ((DataHolder) this.getApplication()).getTime();
        if (TrueTime > PrevTime + DataHolder.AD_INTERVAL){
            if (admobApp.isAdLoaded()) {
                ((DataHolder) this.getApplication()).setTime(TrueTime);
                admobApp.displayLoadedAd();
                Log.d("TAG", "The interstitial shown");

                // Attached after showing, so a fresh ad is requested as soon as this one closes.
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

        // The result is RESULT_OK whether or not an ad was shown.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private DataHolder admobApp;

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                // String.valueOf turns a missing extra into "null", which is stored and then read
                // as "no Roku".
                String RokuIp = String.valueOf(data.getStringExtra("RokuIp"));
                ((DataHolder) this.getApplication()).setRokuIp(RokuIp);
                if (RokuIp == "null") {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_00_dark));
                } else {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
                    // Casts the current item as soon as a Roku is picked.
                    loadRemoteMedia(0, true);

                }
            }
        }
        if (requestCode == 2) {
            if(resultCode == RESULT_OK){
                // Only refreshes the cast icon from the stored Roku address. Nothing is cast here.
                String RokuIp = String.valueOf(((DataHolder) this.getApplication()).getRokuIp());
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
