/*
 * Lists the apps installed on a chosen Roku in a three-column grid and launches one when its tile
 * is tapped. The device address comes from the shared DataHolder application object, or from the
 * discovery screen's result under request code 1. loadApplication fetches the device's app list as
 * XML on a worker thread and posts each entry as a name/id map into myDataSet on the UI thread.
 * The inner adapter reads that same list, plus the current RokuIp, to build icon URLs and to send
 * launch POSTs through the shared Volley queue. Back presses may first show an interstitial ad,
 * gated by a timestamp kept in DataHolder.
 */
package tv.cast.roku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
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

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Application extends AppCompatActivity {
    /**
     * Same list instance the adapter reads; it is only changed on the UI thread (cleared in
     * loadApplication, filled inside runOnUiThread), and each map holds the keys "name" and "id".
     */
    final private ArrayList<HashMap<String, String>> myDataSet = new ArrayList<>();
    private DataHolder admobApp;
    private RecyclerView.Adapter mAdapter;
    /**
     * Host used in every port-8060 URL here; it is always the String.valueOf form of a stored or
     * returned value, so a missing address shows up as the text "null".
     */
    private String RokuIp;
    private Vibrator vibe;
    /**
     * Saved in onCreateOptionsMenu so onActivityResult can swap the cast icon; it must be set
     * before a result arrives.
     */
    private Menu menu;
    private Context mContext;
    private Toolbar mToolbar;
    private MenuItem mediaRouteMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application);

        //Action bar
        setupActionBar();

        //Ads
        admobApp = ((DataHolder) getApplication());
        Log.d("Interstial", String.valueOf(admobApp.isAdLoaded()));

        // Loads an interstitial only when none is ready, so onBackPressed may have one to show.
        if (!admobApp.isAdLoaded()) {
            admobApp.requestNewInterstitial();
        }

        mContext = this;
        RecyclerView mRecyclerView;
        RecyclerView.LayoutManager mLayoutManager;

        //RecyclerView
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // Three spans; onBindViewHolder sizes each tile from a third of the screen width to match.
        mLayoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter keeps a reference to myDataSet, so later adds followed by
        // notifyDataSetChanged appear in the grid.
        mAdapter = new MyAdapter(myDataSet);
        mRecyclerView.setAdapter(mAdapter);

        vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        //Check if roku is selected or not
        RokuIp = String.valueOf(((DataHolder) getApplication()).getRokuIp());
        // Compares the address against the text "null": one path runs the tap-target intro
        // pointing at the cast button, the other fetches the app list right away.
        if (RokuIp == "null") {
            introduction();
        } else {
            loadApplication();
        }
    }

    public void loadApplication() {
        // A Roku chosen again, or another one, lists only its own apps
        myDataSet.clear();
        // Notifying right after clearing empties the grid while the new fetch is still running.
        mAdapter.notifyDataSetChanged();
        // Network and XML parsing run off the main thread, because Android rejects network access
        // on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String initName = "http://" + RokuIp + ":8060/query/apps";
                    final URL url = new URL(initName);
                    InputStream in = url.openStream();
                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document doc = db.parse(in);
                    // Merges adjacent text nodes so getTextContent returns each app name as one
                    // string.
                    doc.getDocumentElement().normalize();
                    Element element = doc.getDocumentElement();
                    System.out.println(element.getNodeName());
                    // Collects every <app> element at any depth, in document order; the name is
                    // the element's text and the id is its attribute.
                    NodeList nodes = doc.getElementsByTagName("app");
                    System.out.println("============================");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i); //gets the node
                        System.out.println("");    //just a separator
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            //we have encountered an <app> tag.
                            final Element eElement = (Element) node;
                            System.out.println("id : " + eElement.getAttribute("id"));
                            System.out.println("Name : " + eElement.getTextContent());
                            // Each app is posted as its own Runnable, so the list grows one item
                            // at a time in fetch order; for example, three apps give three adds
                            // and three refreshes.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, String> newItem = new HashMap<>();
                                    newItem.put("name", eElement.getTextContent());
                                    newItem.put("id", eElement.getAttribute("id"));
                                    myDataSet.add(newItem);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });

                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a bad address, an unreachable host or malformed XML,
                    // ends the loop; apps already posted stay in the list.
                    e.printStackTrace();
                    // A Toast must be shown from the UI thread, so the error message is posted
                    // back.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Application.this, "Could not load the Roku's apps", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();


    }

    /**
     * POSTs the given URL through the shared Volley queue; show only controls the first "Casting"
     * toast, and the result toasts come from the listeners.
     */
    public void performRokuRequest(final String url, Boolean show) {
        if (show) {
            Toast.makeText(this, "Casting to Roku", Toast.LENGTH_SHORT).show();
        }
        Thread t = new Thread() {
            public void run() {
                RequestQueue queue = ((DataHolder) getApplication()).getQueue();
                // Volley delivers listener callbacks on the main thread by default, so these
                // toasts are shown from the UI thread.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                //Show Notification
                                Toast.makeText(Application.this, "Playing on Roku", Toast.LENGTH_SHORT).show();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(Application.this, "Casting Failed", Toast.LENGTH_SHORT).show();
                    }
                });
                // Add the request to the RequestQueue.
                queue.add(stringRequest);
            }
        };
        t.start();
    }

    public void introduction() {
        // Inflates the menu into the toolbar so the cast item exists before TapTarget anchors to
        // it.
        mToolbar.inflateMenu(R.menu.inner);
        TapTargetView.showFor(this,
                TapTarget.forToolbarMenuItem(
                        mToolbar, R.id.cast, getString(R.string.app_tapcast_title), getString(R.string.app_tapcast_discription)).cancelable(true).tintTarget(true),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        Intent intent = new Intent(Application.this, DiscoveryDialog.class);
                        // Uses request code 1, the same code as the cast menu item, so
                        // onActivityResult treats both the same way.
                        startActivityForResult(intent, 1);
                    }
                });
    }

    private void setupActionBar() {
        // mToolbar is set here and used by introduction, so setupActionBar must run first in
        // onCreate.
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Application");
        // A tap on this icon arrives as android.R.id.home and is routed to onBackPressed.
        mToolbar.setNavigationIcon(R.drawable.left);
        setSupportActionBar(mToolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.inner, menu);
        this.menu = menu;
        String ip = String.valueOf(((DataHolder) getApplication()).getRokuIp());
        Log.d("RokuIp", ip);
        if (ip != "null") {
            // Item 0 is taken to be the cast button; it shows the connected icon when an address
            // is stored.
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.cast:
                Intent intent = new Intent(Application.this, DiscoveryDialog.class);
                startActivityForResult(intent, 1);
                return true;
            // The toolbar back arrow goes through the same ad and result logic as the system back
            // key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Long current = System.currentTimeMillis();
        final Long time = ((DataHolder) getApplication()).getTime();

        // Both values are epoch milliseconds, so an ad is only considered once more than
        // AD_INTERVAL ms have passed since the last stored time.
        if (current > (time + DataHolder.AD_INTERVAL)) {
            if (admobApp.isAdLoaded()) {
                ((DataHolder) getApplication()).setTime(current);
                // The timestamp is only reset when an ad is actually shown, so an unloaded ad does
                // not restart the interval.
                admobApp.displayLoadedAd();
                Log.d("TAG", "The interstitial shown");
                // After the shown ad is closed, a new one is requested so a later qualifying back
                // press has one ready.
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


        Intent data = new Intent();
        // Always returns RESULT_OK with an empty intent, whether or not an ad was shown.
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent userChoice) {
        super.onActivityResult(requestCode, resultCode, userChoice);

        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A missing "RokuIp" extra becomes the text "null" through String.valueOf; the value
            // is stored in DataHolder so other screens read the same device.
            RokuIp = String.valueOf(userChoice.getStringExtra("RokuIp"));
            ((DataHolder) getApplication()).setRokuIp(RokuIp);
            if (RokuIp == "null") {
                menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_00_dark));
            } else {
                menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
                loadApplication();
            }
        }

        // Request code 2 carries no extra; the address is re-read from DataHolder and only the
        // icon is updated, without reloading the list.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            RokuIp = String.valueOf(((DataHolder) getApplication()).getRokuIp());
            Log.d("RokuIp", RokuIp);
            if (RokuIp == "null") {
                menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_00_dark));
            } else {
                menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
            }
        }
    }


    /**
     * Being an inner class, the adapter reads the activity's RokuIp when it binds or handles a
     * click, so after switching devices, icons and launches target the new address.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private final ArrayList<HashMap<String, String>> mDataset;
        private Context context;

        MyAdapter(ArrayList<HashMap<String, String>> mItems) {
            this.mDataset = mItems;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Saved for onBindViewHolder, which casts it to Activity to read the display metrics.
            context = parent.getContext();
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pic_holder_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The tile height is a third of the screen width minus 10 px; for example, a 1080 px
            // wide screen gives 1080/3 - 10 = 350 px.
            layoutParams.height = (width / 3) - 10;
            holder.itemView.setLayoutParams(layoutParams);
            holder.MediaName.setText(mDataset.get(position).get("name"));
            final String url = "http://" + RokuIp + ":8060/query/icon/" + mDataset.get(position).get("id");
            // The loading drawable is shown until Glide fetches the icon, which is then
            // center-cropped to fill the tile.
            Glide.with(Application.this)
                    .load(url)
                    .apply(new RequestOptions().centerCrop())
                    .placeholder(R.drawable.loading)
                    .into(holder.MediaImage);
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView MediaName;
            final ImageView MediaImage;

            public ViewHolder(View itemView) {
                super(itemView);
                // The whole tile is the click target, handled by onClick below.
                itemView.setOnClickListener(this);
                MediaName = itemView.findViewById(R.id.MediaName);
                MediaImage = itemView.findViewById(R.id.image);
            }

            @Override
            public void onClick(View view) {
                int pos = getAdapterPosition();
                final String name = mDataset.get(pos).get("name");
                final String id = mDataset.get(pos).get("id");
                // POST /launch/<id> asks the device to start that app; the name is captured only
                // for the result toasts.
                final String url = "http://" + RokuIp + ":8060/launch/" + id;
                Thread t = new Thread() {
                    public void run() {
                        RequestQueue queue = ((DataHolder) getApplication()).getQueue();
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        //Show Notification
                                        Toast.makeText(Application.this, name + " is Launched", Toast.LENGTH_SHORT).show();
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Shown when Volley reports any error, including a timeout or a
                                // non-success HTTP status.
                                Toast.makeText(Application.this, name + " could not be launched", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Add the request to the RequestQueue.
                        queue.add(stringRequest);
                    }
                };
                t.start();
            }
        }
    }
}
