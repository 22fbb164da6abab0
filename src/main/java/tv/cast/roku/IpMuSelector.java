/*
 * Keeps a saved list of M3U playlist sources and opens the one the user picks in the IpMu
 * activity. The list is stored as Gson JSON of "url"/"name" maps under key "List" in the "M3U"
 * SharedPreferences file. onCreate loads it into M3uList, and MyAdapter holds that same list
 * object, so each add, delete or rename changes M3uList, rewrites the JSON and calls
 * notifyDataSetChanged. Sources starting with "http" go through DownloadFileFromURL, which saves a
 * local copy and then starts IpMu. Results from DiscoveryDialog (request 1) and IpMu (request 2)
 * refresh the cast icon from the Roku IP held by the DataHolder application.
 */
package tv.cast.roku;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class IpMuSelector extends AppCompatActivity {
    private Context mContext;
    /**
     * Dialog id passed to showDialog and dismissDialog by DownloadFileFromURL and matched in
     * onCreateDialog.
     */
    public static final int progress_bar_type = 0;
    private Context context;
    private String TAG = "IpMuSelector";
    private Menu menu;
    private ProgressDialog pDialog;
    private ImageView choose_m3u;
    private RecyclerView.Adapter mAdapter;
    /**
     * Editor for mPreferences; every list change writes the whole list as JSON through it and
     * commits at once.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mPreferences;
    private TextInputEditText URL_m3u,Name_m3u;
    private Button AddList;
    private DataHolder admobApp;
    private Toolbar mToolbar;
    private MenuItem mediaRouteMenuItem;
    final private String Tag = "ipmu";
    /**
     * Newest entry first, because additions are inserted at index 0; onCreate replaces this object
     * with the loaded list before the adapter takes its reference.
     */
    private ArrayList<HashMap<String, String>> M3uList = new ArrayList<HashMap<String, String>>();
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    private static final int FILE_SELECT_CODE = 3;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impu_selector);
        setupActionBar();
        mPreferences = getSharedPreferences("M3U", MODE_PRIVATE);
        mEditor = mPreferences.edit();
        // Null when nothing has been saved yet, and M3uList then stays the empty list from the
        // field initializer.
        String m3ustr = mPreferences.getString("List", null);
        if (m3ustr != null){
            Log.d("m3ustr",String.valueOf(m3ustr));
            Type type = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
            // This must run before MyAdapter is created below, because the adapter keeps a
            // reference to whatever list object M3uList holds at that moment.
            M3uList = new Gson().fromJson(m3ustr, type);
            Log.d("m3ustr",String.valueOf(M3uList));
            System.out.println(M3uList);
        }
        mContext = this;
        RecyclerView mRecyclerView = findViewById(R.id.playlist_recycler);
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // specify an adapter
        mAdapter = new MyAdapter(M3uList);
        mRecyclerView.setAdapter(mAdapter);
        // The cast only works when the app's Application class is DataHolder, which holds the
        // interstitial ad, the ad timer and the Roku IP.
        admobApp = (DataHolder) getApplication();
        Log.d("Interstial",String.valueOf(admobApp.isAdLoaded()));
        // Requests an interstitial early so one may be ready when onBackPressed wants to show it.
        if(!admobApp.isAdLoaded()){
            admobApp.requestNewInterstitial();
        }

        choose_m3u = findViewById(R.id.choose_m3u);
        URL_m3u = findViewById(R.id.url_m3u);
        Name_m3u = findViewById(R.id.name_m3u);
        AddList = findViewById(R.id.add_list);
        choose_m3u.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });
        AddList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String m3uURL = URL_m3u.getText().toString();
                String m3uName = Name_m3u.getText().toString();
                // Only an empty URL is rejected; the name may be empty and is saved as "".
                if(m3uURL.equals("")){
                    Toast.makeText(IpMuSelector.this, "m3u URL is mandatory", Toast.LENGTH_SHORT).show();
                }else {
                    // The fields are cleared before the duplicate check, so they are emptied even
                    // when the URL is already in the list.
                    URL_m3u.setText("");
                    URL_m3u.clearFocus();
                    Name_m3u.setText("");
                    Name_m3u.clearFocus();
                    // Duplicates are found by exact URL text, and the loop checks all entries. For
                    // example, entering "a.m3u" when "a.m3u" is saved leaves the list unchanged,
                    // but the playlist below is still opened.
                    Boolean isNew=true;
                    for (int i=0;i<M3uList.size();i++){
                        String savedUrl=M3uList.get(i).get("url");
                        if (savedUrl.equals(m3uURL)){
                            isNew=false;
                        }
                    }
                    if(isNew){
                        HashMap<String, String> entry = new HashMap<String, String>();
                        entry.put("url",m3uURL);
                        entry.put("name",m3uName);
                        // Inserting at index 0 puts the newest source at the top of the
                        // RecyclerView.
                        M3uList.add(0,entry);
                        mEditor.putString("List",new Gson().toJson(M3uList) );
                        // commit writes synchronously, so the saved JSON matches M3uList before
                        // the playlist is opened.
                        mEditor.commit();
                        mAdapter.notifyDataSetChanged();
                    }
                    // Any input starting with "http" is downloaded first. Anything else is handed
                    // to IpMu as a local path.
                    if(m3uURL.startsWith("http")){
                        new DownloadFileFromURL().execute(m3uURL);
                    }else{
                        Intent intent = new Intent(IpMuSelector.this,IpMu.class);
                        intent.putExtra("M3U_PATH",m3uURL);
                        // Request code 2 makes onActivityResult re-read the Roku IP when IpMu
                        // finishes.
                        startActivityForResult(intent,2);
                    }
                }
            }
        });
    }
    /**
     * Opens a file browser restricted to the m3u and m3u8 extensions. The chosen path is only put
     * into the URL field, and the user must still press the add button to save and open it.
     */
    private void showFileChooser() {
        new ChooserDialog(IpMuSelector.this)
                .withFilter(false, false, "m3u", "m3u8")
                .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String path, File pathFile) {
                        URL_m3u.setText(path);
                    }
                })
                .withOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Log.d("CANCEL", "CANCEL");
                        dialog.cancel();
                    }
                })
                .build()
                .show();
    }
    /**
     * The navigation icon set here reaches onOptionsItemSelected as android.R.id.home, which goes
     * through onBackPressed and its ad check.
     */
    private void setupActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("IpTV m3u Selector");
        mToolbar.setNavigationIcon(R.drawable.left);
        setSupportActionBar(mToolbar);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.inner, menu);
        // The menu is kept so onActivityResult can change the cast icon (item 0) later.
        this.menu = menu;
        // String.valueOf turns a missing IP into the text "null", which is the value the check
        // treats as not connected.
        String rokuIP = String.valueOf(((DataHolder) IpMuSelector.this.getApplication()).getRokuIp());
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
                // DiscoveryDialog reports the selected device under the "RokuIp" extra, which is
                // read in onActivityResult under request code 1.
                Intent intent = new Intent(IpMuSelector.this,DiscoveryDialog.class);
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
        // Ads are spaced by time. If the last one was shown at time T, no interstitial appears
        // until the current time passes T + DataHolder.AD_INTERVAL, and even then only if one is
        // loaded.
        Long t = System.currentTimeMillis();
        Long admobTime = ((DataHolder) IpMuSelector.this.getApplication()).getTime();
        // An interstitial is shown at most once per DataHolder.AD_INTERVAL milliseconds. The timestamp
        // is updated only when an ad is actually shown.
        if(t > (admobTime + DataHolder.AD_INTERVAL)) {
            if (admobApp.isAdLoaded()) {
                ((DataHolder) IpMuSelector.this.getApplication()).setTime(t);
                admobApp.displayLoadedAd();
                Log.d("TAG", "The interstitial shown");
                // The listener is attached after display, so closing this ad starts loading the
                // next one.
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
        // RESULT_OK is returned whether or not an ad was shown, so the calling activity can
        // refresh its own cast state.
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
                // A missing extra becomes the text "null", which is stored in DataHolder and shown
                // as the disconnected icon.
                String rokuIP = String.valueOf(data.getStringExtra("RokuIp"));
                ((DataHolder) IpMuSelector.this.getApplication()).setRokuIp(rokuIP);
                if(rokuIP == "null"){
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_00_dark));
                }else{
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
                }

            }
        }
        if(requestCode == 2){
            if(resultCode == RESULT_OK){
                // Request 2 carries no IP in its result, so the IP currently held by DataHolder is
                // read instead.
                String rokuIP = String.valueOf(((DataHolder) IpMuSelector.this.getApplication()).getRokuIp());
                Log.d("RokuIp",rokuIP);
                if(rokuIP == "null"){
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_00_dark));
                }else{
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mr_button_connected_30_dark));
                }
            }
        }
    }
    /**
     * Builds the download dialog requested by showDialog(progress_bar_type) as a horizontal bar
     * from 0 to 100, matching the percentages that DownloadFileFromURL publishes. Other ids get no
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Downloading file. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }
    /**
     * Shows each saved source as a row and offers delete and rename through a per-row popup.
     * mDataset is the same object as M3uList, so changes made through M3uList appear after
     * notifyDataSetChanged.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private final ArrayList<HashMap<String, String>> mDataset;

        MyAdapter(ArrayList<HashMap<String, String>> myDataset) {

            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_playlist_popup, parent, false);
            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            final String url = String.valueOf(mDataset.get(position).get("url"));
            final String name = String.valueOf(mDataset.get(position).get("name"));
            if (name != ""){
                holder.mName.setText(name);
            }
            if (url != ""){
                holder.mURL.setText(url);
            }else{
                holder.mURL.setText("url not available");
            }
            // Every row gets the same generic file icon, with a loading drawable shown until Glide
            // sets it.
            Glide.with(IpMuSelector.this).load(R.drawable.ic_file)
                    .apply(new RequestOptions().centerCrop()).placeholder(R.drawable.loading).into(holder.mLogo);

            holder.omenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    PopupMenu popupMenu = new PopupMenu(IpMuSelector.this, holder.omenu);
                    popupMenu.inflate(R.menu.options_menu);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.m3u_delete:
                                    // Removes the entry at the position this row was bound with,
                                    // then saves the shortened list and redraws.
                                    M3uList.remove(position);
                                    mEditor.putString("List", new Gson().toJson(M3uList));
                                    mEditor.commit();
                                    mAdapter.notifyDataSetChanged();
                                    break;
                                case R.id.m3u_rename:
                                    final EditText nameEditText = new EditText(IpMuSelector.this);
                                    nameEditText.setText(name);
                                    nameEditText.setFocusableInTouchMode(true);
                                    nameEditText.requestFocus();
                                    // Forces the soft keyboard open so the rename field can be
                                    // typed into at once.
                                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                                    AlertDialog dialog = new AlertDialog.Builder(IpMuSelector.this)
                                            .setTitle("Change Name")
                                            .setMessage(url)
                                            .setView(nameEditText)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String newName = String.valueOf(nameEditText.getText());
                                                    // A fresh map replaces the old entry and keeps the
                                                    // original URL, so a rename never changes which
                                                    // playlist the row opens.
                                                    HashMap<String, String> entry = new HashMap<String, String>();
                                                    entry.put("name",newName);
                                                    entry.put("url",url);
                                                    M3uList.set(position,entry);
                                                    mEditor.putString("List", new Gson().toJson(M3uList));
                                                    mEditor.commit();
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            })
                                            .setNegativeButton("Cancel", null)
                                            .create();
                                    dialog.show();
                                    break;
                            }
                            // Returns false for both actions; the work is already done in the
                            // cases above.
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }


        /**
         * A tap on the whole row opens that playlist by the same http-or-local rule used when
         * adding. The options text view opens the popup set up in onBindViewHolder.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            final TextView mName,omenu;
            final TextView mURL;
            final ImageView mLogo;

            public ViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                mName = itemView.findViewById(R.id.item_name);
                mURL = itemView.findViewById(R.id.item_url);
                mLogo = itemView.findViewById(R.id.item_logo);
                omenu = itemView.findViewById(R.id.textViewOptions);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the row's position at the moment of the click.
                final int pos = getAdapterPosition();
                final String url = mDataset.get(pos).get("url");
                final String name = mDataset.get(pos).get("name");
                if(url.startsWith("http")){
                    new DownloadFileFromURL().execute(url);
                }else{
                    Intent intent = new Intent(IpMuSelector.this,IpMu.class);
                    intent.putExtra("M3U_PATH",url);
                    startActivityForResult(intent,2);
                }
            }
        }
    }

    /**
     * Downloads a playlist URL in the background and then opens the saved copy in IpMu.
     * onPreExecute shows the progress dialog, doInBackground copies the bytes and publishes
     * percentages, and onPostExecute dismisses the dialog. doInBackground returns null on success
     * and the URL on failure, which onPostExecute uses to choose whether to show the failure
     * toast.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                // This connection is used only to read the content length; the bytes come from a
                // separate url.openStream below.
                connection.connect();

                // Content length is the basis for the percentage. For example, with 50000 bytes
                // and 12288 read, (12288 * 100) / 50000 = 24.
                int lengthOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Files go to an "iptv" folder under the app's external files directory, which is
                // created if missing.
                File mFile = new File(getExternalFilesDir(null) + "/iptv/");
                if (!mFile.exists()) {
                    mFile.mkdirs();
                }
                if (mFile.exists()) {
                    // The file name is the last "/"-separated part of the URL, so text ending in
                    // "/lists/tv.m3u" is saved as "tv.m3u" and replaces any earlier file with that
                    // name.
                    String[] arr = f_url[0].split("/");
                    String fileName = arr[arr.length - 1];
                    String mPath = getExternalFilesDir(null) + "/iptv/" + fileName;
                    // Output stream
                    OutputStream output = new FileOutputStream(mPath);

                    // The copy runs in 1024-byte reads, publishing a progress update after each
                    // one.
                    byte data[] = new byte[1024];

                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    Intent intent = new Intent(IpMuSelector.this,IpMu.class);
                    intent.putExtra("M3U_PATH",mPath);
                    // IpMu is given the local saved path rather than the URL, with request code 2
                    // as for local sources.
                    startActivityForResult(intent,2);
                }
                input.close();
            } catch (Exception e) {
                // Any failure is logged, and its URL is handed to onPostExecute, which closes the
                // dialog and tells the user. Nothing is opened.
                Log.e("Error: ", String.valueOf(e.getMessage()));
                return f_url[0];
            }

            return null;
        }

        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the file was downloaded
            dismissDialog(progress_bar_type);
            // A non-null value is the URL returned by the catch block, so the toast names the
            // source that failed.
            if (file_url != null) {
                Toast.makeText(IpMuSelector.this, "Download failed: " + file_url, Toast.LENGTH_SHORT).show();
            }

        }

    }
}
