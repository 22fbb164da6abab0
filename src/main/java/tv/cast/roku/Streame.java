/*
 * Lets the user paste a media URL, pick Video, Music or Image from an icon spinner, and send it to
 * a Roku device as a POST to its port 8060 input endpoint. The submit button in onCreate calls
 * makeURL. makeURL reads the device address from the DataHolder application object, builds the
 * query for the chosen type and hands it to performRokuRequest. When its null check on the address
 * matches, it calls introduction instead, which highlights the toolbar's cast item. That item,
 * like the menu's cast entry, opens DiscoveryDialog with request code 1, and onActivityResult
 * stores the returned address and swaps the cast icon. onBackPressed may show the shared
 * interstitial before returning RESULT_OK.
 */
package tv.cast.roku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdListener;
import com.google.android.material.textfield.TextInputEditText;

import java.net.URLEncoder;

public class Streame extends AppCompatActivity {
    private MenuItem mediaRouteMenuItem;

    /**
     * Kept from onCreateOptionsMenu so onActivityResult can swap the cast icon later; it is set
     * only once the options menu has been created.
     */
    private Menu menu;
    private Toolbar mToolbar;
    private TextInputEditText StreamURL;
    private Vibrator vibe;

    private Spinner spinner;

    private ImageView s_video, s_music, s_image;

    /**
     * The application object cast to DataHolder, which holds the interstitial, the Volley queue,
     * the Roku address and the last ad time that every screen reads.
     */
    private DataHolder admobApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streame);

        setupActionBar();


        admobApp = (DataHolder) getApplication();
        Log.d("Interstial", String.valueOf(admobApp.isAdLoaded()));
        // Requests an interstitial up front when none is loaded, so onBackPressed has a chance of
        // finding one ready.
        if (!admobApp.isAdLoaded()) {
            admobApp.requestNewInterstitial();
        }

        //Vibrator used for a short feedback when casting
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // imageIDs and text are parallel arrays: index i of each describes the same spinner row.
        Integer[] imageIDs = {
                R.drawable.video_box,
                R.drawable.music_box,
                R.drawable.image_box
        };
        final String[] text = {
                "Video",
                "Music",
                "Image"
        };
        // The adapter gets the application context, which it later uses only to look up the layout
        // inflater.
        SimpleImageArrayAdapter adapter = new SimpleImageArrayAdapter(getApplicationContext(), imageIDs, text);

        spinner = findViewById(R.id.mySpinner);
        spinner.setAdapter(adapter);

        StreamURL = findViewById(R.id.StreamURL);
        Button submit = findViewById(R.id.submitStream);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The selected position indexes text, so 0 gives "Video", 1 "Music" and 2 "Image";
                // these strings must match the case labels in makeURL exactly.
                int position = spinner.getSelectedItemPosition();
                String choice = text[position];
                makeURL(choice);
            }
        });


    }


    /**
     * Validates the text field and builds the Roku input URL for the chosen media type; every
     * branch ends in either a request or a toast.
     */
    private void makeURL(String choice) {
        // String.valueOf turns a null address into the four-letter text "null", which the check
        // below looks for.
        String RokuIp = String.valueOf(((DataHolder) getApplication()).getRokuIp());
        if (RokuIp == "null") {
            introduction();
            return;
        }
        // Vibrates for 10 ms before the URL is validated, so the feedback also fires when the URL
        // is then rejected.
        vibe.vibrate(10);
        String StreamURLin = StreamURL.getText().toString();
        // The URL only needs a slash and a dot somewhere; the dot does not have to be in the last
        // path segment.
        if (StreamURLin.contains("/")) {
            String[] pathParts = StreamURLin.split("/");
            if (StreamURLin.contains(".")) {
                String[] nameParts = pathParts[pathParts.length - 1].split("\\.");
                String line;
                switch (choice) {
                    case "Video":
                        // Port 8060 is the Roku control port. Spaces become %20 before encoding,
                        // so a space in u ends up as %2520. The name and the format are encoded on
                        // their own, so a space becomes "+" and a query string stays in the format.
                        line = "http://" + RokuIp + ":8060/input/15985?t=v&u=" + URLEncoder.encode(StreamURLin.replace(" ", "%20")) + "&videoName=" + URLEncoder.encode(nameParts[0]) + "&k=(null)&videoFormat=" + URLEncoder.encode(nameParts[nameParts.length - 1]);
                        performRokuRequest(line, true);
                        break;
                    // Same shape as the Video URL, but with t=a, song parameters and no k field.
                    case "Music":
                        line = "http://" + RokuIp + ":8060/input/15985?t=a&u=" + URLEncoder.encode(StreamURLin.replace(" ", "%20")) + "&songname=" + URLEncoder.encode(nameParts[0]) + "&songFormat=" + URLEncoder.encode(nameParts[nameParts.length - 1]);
                        Log.d("networkurl", line);
                        performRokuRequest(line, true);
                        break;
                    case "Image":
                        // Images send only the encoded URL, with no name or format, and pass false
                        // so no "Casting to Roku" toast appears.
                        line = "http://" + RokuIp + ":8060/input/15985?t=p&u=" + URLEncoder.encode(StreamURLin.replace(" ", "%20"));
                        performRokuRequest(line, false);
                        break;
                    default:
                        break;
                }
            } else {
                // Both rejections show the same toast, so the message does not say which check
                // failed.
                Toast.makeText(this, "Please Check Stream URL", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Please Check Stream URL", Toast.LENGTH_SHORT).show();
        }


    }

    //This Function is used to perform casting request using Volley Library
    public void performRokuRequest(String url, Boolean toast) {
        // The optional toast shows at once, before the request is even queued; the response text
        // itself is ignored.
        if (toast) {
            Toast.makeText(this, "Casting to Roku", Toast.LENGTH_SHORT).show();
        }
        // Every call shares the app's one Volley queue. Volley delivers its listeners on the main
        // thread, so the toasts inside them run on the UI thread even though the request is queued
        // from this thread.
        Thread thread = new Thread() {
            @Override
            public void run() {

                RequestQueue requestQueue = ((DataHolder) getApplication()).getQueue();
                // POST with no parameters; success shows "Playing on Roku" and any Volley error
                // shows "Casting Failed".
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Toast.makeText(Streame.this, "Playing on Roku", Toast.LENGTH_SHORT).show();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(Streame.this, "Casting Failed", Toast.LENGTH_SHORT).show();

                            }
                        });

                requestQueue.add(stringRequest);
            }

        };
        thread.start();
    }

    //Introduction Image hint if No Roku is Connected
    public void introduction() {
        // Tapping the highlighted cast item opens DiscoveryDialog with request code 1, the same
        // path as the menu's cast entry, so onActivityResult handles both.
        TapTargetView.showFor(this,                 // `this` is an Activity
                TapTarget.forToolbarMenuItem(mToolbar, R.id.cast, getString(R.string.app_tapcast_title), getString(R.string.app_tapcast_discription))
                        // All options below are optional
                        .cancelable(true)
                        .tintTarget(true),
                new TapTargetView.Listener() {          // The listener can listen for regular clicks, long clicks or cancels
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        Intent intent = new Intent(Streame.this, DiscoveryDialog.class);
                        startActivityForResult(intent, 1);
                    }
                }
        );
    }

    //All Standard Toolbar Code
    private void setupActionBar() {
        // Must run before introduction can be used, because the tap target is looked up through
        // mToolbar.
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Stream");
        // Taps on this navigation icon arrive in onOptionsItemSelected as android.R.id.home and go
        // through onBackPressed.
        mToolbar.setNavigationIcon(R.drawable.left);
        setSupportActionBar(mToolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Assumes the cast entry is item 0 of R.menu.inner; the same null check as makeURL decides
        // whether it switches to the connected icon.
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
                // Request code 1 marks a DiscoveryDialog result in onActivityResult.
                Intent intent = new Intent(Streame.this, DiscoveryDialog.class);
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
        // The interstitial is shown at most once per DataHolder.AD_INTERVAL milliseconds across all
        // screens, because the last-shown time lives in DataHolder. The time is recorded only when
        // an ad actually shows, so a missed ad does not restart the wait.
        Long CurrentTS = System.currentTimeMillis();
        Long LastTS = ((DataHolder) getApplication()).getTime();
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
        // RESULT_OK goes back to the starting screen whether or not an ad was shown.
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 comes from DiscoveryDialog, which returns the chosen address in the RokuIp extra;
        // it is stored in DataHolder so other screens read the same value.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // A missing extra becomes the text "null" through String.valueOf, and that text is
                // what gets stored.
                String RokuIp = String.valueOf(data.getStringExtra("RokuIp"));
                ((DataHolder) getApplication()).setRokuIp(RokuIp);
                if (RokuIp == "null") {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_00_dark));

                } else {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
                }
            }

        }
        // Code 2 only rereads the stored address to refresh the icon; nothing in this class starts
        // a request with code 2.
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

    /**
     * Spinner adapter that draws an icon and a label for each row, for both the closed spinner and
     * its dropdown. The superclass takes its item count from images, so text must have at least as
     * many entries.
     */
    public class SimpleImageArrayAdapter extends ArrayAdapter<Integer> {
        private Integer[] images;
        private String[] text;
        private Context context;

        public SimpleImageArrayAdapter(Context context, Integer[] images, String[] text) {
            super(context, android.R.layout.simple_spinner_item, images);
            this.images = images;
            this.text = text;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getImageForPosition(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getImageForPosition(position, convertView, parent);
        }

        /**
         * Inflates a fresh row on every call and ignores convertView; position indexes both
         * parallel arrays.
         */
        private View getImageForPosition(int position, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = layoutInflater.inflate(R.layout.spinner_value_layout, parent, false);
            TextView textView = row.findViewById(R.id.spinnerTextView);
            textView.setText(text[position]);
            ImageView imageView = row.findViewById(R.id.spinnerImages);
            imageView.setImageResource(images[position]);

            return row;
        }
    }


}
