/*
 * Lists the Roku devices that answer an SSDP search for the roku:ecp service and hands the chosen
 * one back to the caller. onCreate wires up the list and the Disconnect button, reads the target
 * host from the "Roku" preferences, and starts search on a background thread. search sends one
 * M-SEARCH, collects answers for up to SEARCH_MILLIS, parses each one with rokuIp, and posts new
 * addresses to the UI thread, the only place devices is changed. It ends by posting a status line.
 * A tap returns the address as the "RokuIp" extra, and Disconnect returns RESULT_OK with no extra.
 */
package tv.cast.roku;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Finds the Roku devices on the network by SSDP and returns the tapped one's IP as "RokuIp".
 * Disconnect returns no "RokuIp". The M-SEARCH goes to the "SSDP_HOST" setting of the "Roku"
 * preferences, the SSDP multicast group unless set.
 */
public class DiscoveryDialog extends AppCompatActivity {
    /**
     * This is the standard SSDP port, used both as the packet's destination port and in the HOST
     * header.
     */
    static final int SSDP_PORT = 1900;
    /**
     * This is the whole listening window after the M-SEARCH is sent; each receive timeout is cut
     * down to whatever remains of it.
     */
    static final int SEARCH_MILLIS = 3000;
    /**
     * The adapter reads this list directly, so every add must be followed by notifyDataSetChanged,
     * and both happen on the UI thread.
     */
    private final ArrayList<String> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery_dialog);
        setTitle("Choose a Roku");
        status = findViewById(R.id.status);
        ListView list = findViewById(R.id.devices);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, devices);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes devices directly, because the adapter shows that same list in
                // the same order.
                setResult(RESULT_OK, new Intent().putExtra("RokuIp", devices.get(position)));
                finish();
            }
        });
        Button disconnect = findViewById(R.id.disconnect);
        if (String.valueOf(((DataHolder) getApplication()).getRokuIp()) != "null") {
            disconnect.setVisibility(View.VISIBLE);
        }
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An intent without a RokuIp extra tells the caller to drop the current Roku.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
        final String host = getSharedPreferences("Roku", MODE_PRIVATE).getString("SSDP_HOST", "239.255.255.250");
        // Network I/O stays off the main thread, and this thread reports back only through
        // runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                search(host);
            }
        }).start();
    }

    private void search(String host) {
        // The HOST header always names the multicast group and port 1900, whatever address the
        // packet is sent to. ST roku:ecp asks only for ECP devices, and MX 2 lets them delay their
        // answer by up to two seconds, which fits inside the 3000 ms window.
        String request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: roku:ecp\r\n\r\n";
        byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
        // The socket is bound to an ephemeral port, and answers come back to that port;
        // try-with-resources closes it when the window ends or on any error.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), SSDP_PORT));
            long end = System.currentTimeMillis() + SEARCH_MILLIS;
            byte[] buffer = new byte[2048];
            while (System.currentTimeMillis() < end) {
                // The timeout is recomputed on each pass so the loop never waits past end, and
                // Math.max keeps it at 1 or more because 0 would mean wait forever. Example: 2400
                // ms after sending, the next receive waits at most 600 ms.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                // The buffer is reused for every answer; getLength below bounds the text to this
                // answer's bytes, and anything past 2048 bytes is cut off.
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A timeout means the window has run out, so listening stops.
                    break;
                }
                String ip = rokuIp(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII));
                if (ip != null) {
                    // Duplicate answers from the same device are dropped by the contains check,
                    // which runs on the UI thread so it sees every earlier add.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!devices.contains(ip)) {
                                devices.add(ip);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure, such as a host that cannot be resolved, only ends the search early; the
            // status line below is still set.
            e.printStackTrace();
        }
        // This runs after the window closes or after an error, so an empty list reads as no Roku
        // found.
        runOnUiThread(new Runnable() {
            public void run() {
                status.setText(devices.isEmpty() ? "No Roku found on this network" : "Tap a Roku to connect");
            }
        });
    }

    /** The host of the LOCATION header of an SSDP answer, or null if it has none. */
    static String rokuIp(String answer) {
        for (String line : answer.split("\r\n")) {
            if (line.toUpperCase().startsWith("LOCATION:")) {
                return Uri.parse(line.substring(9).trim()).getHost();
            }
        }
        return null;
    }
}
