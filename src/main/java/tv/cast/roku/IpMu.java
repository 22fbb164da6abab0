/*
 * Lists the channels of an M3U playlist file, whose path arrives in the "M3U_PATH" intent extra,
 * and casts a tapped channel to a Roku device. onCreate reads the file through parseFile into
 * myDataSet, a list of name/url/icon maps that the inner MyAdapter renders. A row tap builds a
 * request from the stored device address and sends it through performRokuRequest. When RokuIp
 * reads "null", the tap instead runs introduction, which points at the cast button. The device
 * address and the interstitial-ad state live in the DataHolder Application and are shared with
 * other activities, and onActivityResult updates the address and the cast icon.
 */
package tv.cast.roku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class IpMu extends AppCompatActivity {
    private final String Tag = "ipmu";
    private Context mContext;
    /**
     * Device address as text, refreshed in onActivityResult. String.valueOf turns a missing
     * address into the word "null", and the menu and row taps compare against that word.
     */
    private String RokuIp;
    /**
     * Parsed playlist rows, each a map with "name", "url" and "icon" keys. The adapter holds this
     * same list, so rows added by parseFile show up without a copy.
     */
    private final ArrayList<HashMap<String, String>> myDataSet = new ArrayList<>();
    private RecyclerView mPlaylistList;
    private RecyclerView.Adapter mAdapter;
    private DataHolder admobApp;
    private Toolbar mToolbar;
    private MenuItem mediaRouteMenuItem;
    /**
     * Kept from onCreateOptionsMenu so onActivityResult can swap the cast icon. Item 0 is taken to
     * be the cast item.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impu);
        setupActionBar();


        // Application Globale Variable to decide Interstieal Ad

        admobApp = (DataHolder) getApplication();
        Log.d("Interstial", String.valueOf(admobApp.isAdLoaded()));
        // A new interstitial is requested only when none is loaded, so an ad already waiting for
        // onBackPressed is kept.
        if (!admobApp.isAdLoaded()) {
            admobApp.requestNewInterstitial();
        }

        RokuIp = String.valueOf(((DataHolder) this.getApplication()).getRokuIp());
        mContext = this;


        RecyclerView newRecycler = findViewById(R.id.playlist_recycler);
        newRecycler.setHasFixedSize(true);
        LinearLayoutManager newLinearManager = new LinearLayoutManager(this);
        newRecycler.setLayoutManager(newLinearManager);
        // The adapter is bound before parseFile fills myDataSet. The rows are added within
        // onCreate, before the first layout pass reads the item count, so no notify call follows.
        mAdapter = new IpMu.MyAdapter(myDataSet);
        newRecycler.setAdapter(mAdapter);


        mPlaylistList = findViewById(R.id.playlist_recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(IpMu.this);
        mPlaylistList.setLayoutManager(linearLayoutManager);
        String inputFile = getIntent().getStringExtra("M3U_PATH");


        // A missing "M3U_PATH" extra or an unreadable file leaves the list empty and tells the
        // user so. The file is closed once it is read.
        try (InputStream in = new FileInputStream(new File(inputFile))) {
            parseFile(in);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not read the playlist", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the whole stream as one token. The \A delimiter matches only at the start of input, so
     * Scanner returns everything up to the end, decoded with the platform charset. An empty stream
     * has no token and yields "".
     */
    public String convertStreamToString(java.io.InputStream is) {
        try {
            return new java.util.Scanner(is).useDelimiter("\\A").next();
        } catch (java.util.NoSuchElementException e) {
            return "";
        }
    }

    private void parseFile(InputStream is) {
        String Stream = convertStreamToString(is);
        // An empty file yields a single empty chunk with no comma, so it throws below and onCreate
        // shows its Toast.
        String[] entries = Stream.split("#EXTINF");
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i];
            if (!entry.contains("#EXTM3U")) {
                HashMap<String, String> map = new HashMap<>();

                // Splits at the first comma outside a quoted attribute value, so commas in the
                // attributes or in the channel name are kept.
                String[] info = entry.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", 2);

                if (info[0].contains("tvg-logo")) {
                    String logo = info[0].substring(info[0].indexOf("tvg-logo")).split("\"")[1];
                    map.put("icon", logo);
                } else {
                    map.put("icon", "");
                }


                // info[1] holds the name and the url. A chunk with no such comma, or with no
                // "http" after it, throws here. The exception escapes to onCreate, which ends
                // parsing and keeps only the entries already added.
                String name = info[1].substring(0, info[1].indexOf("http")).replace("\n", "");


                // Everything from the first "http" onward is the stream url. Only \n is removed,
                // so a \r from CRLF line endings stays at the end of both name and url.
                String url = info[1].substring(info[1].indexOf("http")).replace("\n", "");


                map.put("name", name);
                map.put("url", url);
                myDataSet.add(map);

            }
        }
        Log.d("ipmu", String.valueOf(myDataSet));
    }




    /**
     * Highlights the cast menu item on the toolbar set up in setupActionBar. Tapping the target
     * opens DiscoveryDialog with request code 1, and onActivityResult stores its result as the
     * device address.
     */
    public void introduction() {

        // Showcase
        TapTargetView.showFor(this,                 // `this` is an Activity
              TapTarget.forToolbarMenuItem(mToolbar, R.id.cast, getString(R.string.app_tapcast_title), getString(R.string.app_tapcast_discription))
                        // All options below are optional
                        .cancelable(true)// Whether tapping outside the outer circle dismisses the view
                        .tintTarget(true), // Specify whether the target is transparent (displays the content underneath)
                new TapTargetView.Listener() {          // The listener can listen for regular clicks, long clicks or cancels
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);      // This call is optional
                Intent chooserIntent = new Intent(IpMu.this, DiscoveryDialog.class);
                startActivityForResult(chooserIntent, 1);
            }
        });


    }


    /**
     * Sends a POST to the given url and ignores the response body. feedback controls every visible
     * effect: the Toasts on start, success and failure, and reopening DiscoveryDialog after an
     * error. With feedback false, a failure is silent.
     */
    public void performRokuRequest(String url, Boolean feedback) {
        if (feedback) {
            Toast.makeText(this, "Casting to Roku", Toast.LENGTH_SHORT).show();
        }
        // The request is queued from a new thread, but Volley delivers its listeners on the
        // main thread. That is why the Toasts and startActivityForResult in the callbacks can
        // touch the UI.
        Thread thread = new Thread() {
            public void run() {
                // Every call shares the app's one request queue.
                RequestQueue queue = ((DataHolder) getApplication()).getQueue();
                StringRequest request = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (feedback) {
                                    Toast.makeText(IpMu.this, "Playing on Roku", Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (feedback) {
                                    // Failed Roku request
                                    Toast.makeText(IpMu.this, "Casting Failed", Toast.LENGTH_SHORT).show();
                                    // Let the user pick a Roku device again
                                    Intent chooserIntent = new Intent(IpMu.this, DiscoveryDialog.class);
                                    startActivityForResult(chooserIntent, 1);
                                }
                            }
                        }
                );
                queue.add(request);
            }
        };
        thread.start();
    }


    private void setupActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("IpTV m3u");
        mToolbar.setNavigationIcon(R.drawable.left);
        setSupportActionBar(mToolbar);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.inner, menu);
        this.menu = menu;
        String rokuIP = String.valueOf(((DataHolder) this.getApplication()).getRokuIp());
        Log.d("RokuIp", rokuIP);
        // Shows the connected cast icon when the stored address is set, so the icon reflects a
        // device picked on another screen.
        if (rokuIP != "null") {
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
        }
        return true;
    }

    // get Clickeditem from Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            // Device picking uses request code 1, the same code used by introduction and by a
            // failed cast. All three routes therefore end in the same branch of onActivityResult.
            case R.id.cast: {
                Intent chooserIntent = new Intent(this, DiscoveryDialog.class);
                startActivityForResult(chooserIntent, 1);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Pressing back button and swipe back Motion
    @Override
    public void onBackPressed() {
        // An ad is shown only when one is loaded and the interval has passed. Either way, the
        // screen closes with RESULT_OK and an empty intent.
        long currentTime = System.currentTimeMillis();
        long lastTime = ((DataHolder) this.getApplication()).getTime();
        // An interstitial is shown on back only if DataHolder.AD_INTERVAL milliseconds have passed since
        // the last one was shown. The timestamp is stored in the Application, so the limit is
        // shared across activities.
        if (currentTime > (lastTime + DataHolder.AD_INTERVAL)) {
            if (admobApp.isAdLoaded()) {
                ((DataHolder) this.getApplication()).setTime(currentTime);
                admobApp.displayLoadedAd();
                Log.d("TAG", "The interstitial shown");
                // Reload once the ad is closed
                admobApp.mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Load the next interstitial.
                        admobApp.requestNewInterstitial();
                    }
                });
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
        }

        Intent killIntent = new Intent();
        setResult(RESULT_OK, killIntent);
        super.onBackPressed();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 comes from DiscoveryDialog. Its "RokuIp" extra becomes the address both here and
        // in DataHolder, and the cast icon switches between the 00 and 30 drawables.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                RokuIp = String.valueOf(data.getStringExtra("RokuIp"));
                // addingRokuIp in Application for updation in different Activity and Keep it Global
                ((DataHolder) this.getApplication()).setRokuIp(RokuIp);
                if (RokuIp == "null") {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_00_dark));
                } else {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));

                }
            }
        }

        // Code 2 takes the address from DataHolder rather than from the intent, so it picks up a
        // device chosen inside the activity that returned.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                RokuIp = String.valueOf(((DataHolder) this.getApplication()).getRokuIp());
                Log.d("RokuIp", RokuIp);
                if (RokuIp == "null") {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_00_dark));
                } else {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));

                }
            }
        }
    }


    /**
     * Renders the rows of myDataSet. The list is shared, not copied, so the item count and
     * contents follow the activity's data.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private final ArrayList<HashMap<String, String>> mDataset;
        private HashMap<String, String> mItem;

        MyAdapter(ArrayList<HashMap<String, String>> Dataset) {
            mDataset = Dataset;
        }

        @NonNull
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
            return new IpMu.MyAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyAdapter.ViewHolder holder, int position) {
            // An empty name shows as blank text, and an empty url shows a fixed message in its
            // place.
            if (mDataset.get(position).get("name") != "") {
                holder.mName.setText(mDataset.get(position).get("name"));
            } else {
                holder.mName.setText("");
            }
            if (mDataset.get(position).get("url") != "") {
                holder.mURL.setText(String.valueOf(mDataset.get(position).get("url")));
            } else {
                holder.mURL.setText("url not available");
            }
            // A row with a logo url loads it centre-cropped, showing the loading drawable until it
            // arrives. A row without one loads the bundled tv drawable the same way.
            if (mDataset.get(position).get("icon") != "") {
                Glide.with(IpMu.this)
                        .load(mDataset.get(position).get("icon"))
                        .apply(new RequestOptions().centerCrop())
                        .placeholder(R.drawable.loading)
                        .into(holder.mLogo);
            } else {
                Glide.with(IpMu.this)
                        .load(R.drawable.tv)
                        .apply(new RequestOptions().centerCrop())
                        .placeholder(R.drawable.loading)
                        .into(holder.mLogo);
            }
        }


        @Override
        public int getItemCount() {
            return mDataset.size();
        }


        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final TextView mName;
            final TextView mURL;
            final ImageView mLogo;


            public ViewHolder(View itemView) {
                super(itemView);
                // The whole row is clickable. onClick reads the position at tap time through
                // getAdapterPosition instead of keeping the index it was bound with.
                itemView.setOnClickListener(this);
                mName = itemView.findViewById(R.id.item_name);
                mURL = itemView.findViewById(R.id.item_url);
                mLogo = itemView.findViewById(R.id.item_logo);
            }

            @Override
            public void onClick(View v) {
                // With no device set, a tap runs introduction to point at the cast button instead
                // of casting.
                if (RokuIp == "null") {
                    IpMu.this.introduction();
                } else {
                    int itemPosition = getAdapterPosition();

                    String url = mDataset.get(itemPosition).get("url");
                    String title = mDataset.get(itemPosition).get("name");

                    // A row with an empty url does nothing when tapped.
                    if (url != "") {
                        // Builds the request to the device at RokuIp. The stream url is
                        // URL-encoded into both the u and videoName parameters, and videoFormat is
                        // set to m3u8. The title is only logged.
                        String networkurl = "http://" + RokuIp + ":8060/input/15985" +
                                "?t=v" +
                                "&u=" + URLEncoder.encode(url) +
                                "&videoName=" + URLEncoder.encode(url) +
                                "&k=(null)" +
                                "&videoFormat=m3u8";

                        Log.d("networkurl", title);
                        Log.d("networkurl", networkurl);
                        performRokuRequest(networkurl, true);
                    }
                }
            }
        }
    }

}
