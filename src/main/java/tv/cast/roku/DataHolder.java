/*
 * Keeps state that all screens share for the life of the process: the media list with its type and
 * selected position, the phone and Roku addresses, the last ad time, one Volley queue and the
 * interstitial ad. Screens read and write it through getters and setters. The ad object is made by
 * createWallAd, which isAdLoaded also calls when checking the ad throws.
 */
package tv.cast.roku;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;

public class DataHolder extends Application {

    private ArrayList<HashMap<String, String>> Alldata = new ArrayList<>();
    private int Position = 0;
    private String Ip = null;
    private String RokuIp = null;

    private String Type = null;
    /**
     * Back-dated by AD_INTERVAL so the first back press after start can already show an ad.
     */
    private Long Time = System.currentTimeMillis() - AD_INTERVAL;
    // One request queue for every screen, so its dispatcher threads are started only once
    private RequestQueue queue;

    // Minimum time between interstitials, in milliseconds
    public static int AD_INTERVAL = 90000;

    // Admob ads
    public InterstitialAd mInterstitialAd;

    public void createWallAd(){
        mInterstitialAd = new InterstitialAd(this);
        // set the ad unit ID
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstial_id));
    }
    // Request for ads
    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }
    // check if the ad is available and can be shown
    public boolean isAdLoaded(){
        boolean adstatus = false;
        try {
            if(mInterstitialAd.isLoaded()){
                adstatus = true;
            }
        } catch (Exception e) {
            // When the ad object is still null, the check throws and the object is created here.
            // This call still returns false.
            createWallAd();
            e.printStackTrace();
        }

        return adstatus;
    }
    public void displayLoadedAd() {

        mInterstitialAd.show();

    }


    public ArrayList<HashMap<String, String>> getData() {
        return Alldata;
    }
    public void setData(ArrayList<HashMap<String, String>> alldata) {
        Alldata = alldata;
    }
    public int getPosition() {
        return Position;
    }
    public void setPosition(int position) {
        Position = position;
    }
    public String getIp() {
        return Ip;
    }
    public void setIp(String ip) {
        Ip = ip;
    }
    public String getType() {
        return Type;
    }
    public void setType(String type) {
        Type = type;
    }

    public Long getTime() {
        return Time;
    }
    public void setTime(Long time) {
        Time = time;
    }
    public String getRokuIp() {
        return RokuIp;
    }
    public void setRokuIp(String rokuIp) {
        RokuIp = rokuIp;
    }
    /**
     * Synchronized because worker threads in Cast ask for the queue, so only one queue is ever
     * created.
     */
    public synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        return queue;
    }

}
