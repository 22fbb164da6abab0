/*
 * Drives the IPTV screens under Robolectric: the playlist selector opened from the launcher, its
 * row menu and file chooser, downloading a playlist over HTTP, and the channel list that casts to
 * the test's RokuDevice. A local HttpServer on a free port answers every path with the same
 * three-channel playlist and records each path it is asked for, so the tests can check which
 * playlist and logo URLs were fetched. Reopening the screen checks that saved playlists outlive
 * the activity.
 */
package tv.cast.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IptvTest extends AppTest {
    /**
     * The server is started before each test and stopped after it; base holds its URL with the
     * port the system picked.
     */
    HttpServer web;
    String base;
    /**
     * The list is synchronized because the server's handler threads add to it while the test
     * thread reads it.
     */
    final List<String> fetched = Collections.synchronizedList(new ArrayList<>());

    /**
     * The logo URLs point back at the local server, so loading them shows up in fetched. The
     * second entry has a comma in its group title and another in its name, and the expected name
     * keeps "Jazz Radio, Live" whole.
     */
    String playlist() {
        return "#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"n1\" tvg-logo=\"" + base + "/logo/news.png\" group-title=\"News\",News One\n"
                + "http://streams.test/news/index.m3u8\n"
                + "#EXTINF:-1 group-title=\"Music, Jazz\",Jazz Radio, Live\n"
                + "http://streams.test/jazz.m3u8\n"
                + "#EXTINF:-1 tvg-logo=\"" + base + "/logo/sport.png\",Sport Live\n"
                + "http://streams.test/sport/live.m3u8\n";
    }

    @Before
    public void startWeb() throws Exception {
        // Port 0 lets the system choose a free port, which the next line reads back.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + web.getAddress().getPort();
        web.createContext("/", exchange -> {
            fetched.add(exchange.getRequestURI().getPath());
            byte[] body = playlist().getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front, so the client reads the whole playlist.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
    }

    @After
    public void stopWeb() {
        web.stop(0);
    }

    /**
     * Writes the playlist under the external storage directory, creating any parent folders, and
     * returns the file so its path can be added as a local list.
     */
    File playlistFile(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), playlist().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Fills in the URL and name fields and taps add, the way a user adds a list.
     */
    static void add(Activity selector, String url, String name) {
        ((TextView) selector.findViewById(R.id.url_m3u)).setText(url);
        ((TextView) selector.findViewById(R.id.name_m3u)).setText(name);
        click(selector.findViewById(R.id.add_list));
    }

    /**
     * Only the attached child rows are read; idle first lets the RecyclerView lay out any pending
     * changes.
     */
    static List<String> rows(Activity selector) {
        RecyclerView list = selector.findViewById(R.id.playlist_recycler);
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.item_name)).getText() + " " + ((TextView) row.findViewById(R.id.item_url)).getText());
        }
        return rows;
    }

    /**
     * Consumes the next started activity, checks that it is IpMu, and returns the M3U_PATH it was
     * given.
     */
    static String openedPath(Activity selector) {
        Intent next = shadowOf(selector).getNextStartedActivity();
        assertEquals(IpMu.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("M3U_PATH");
    }

    @Test
    public void keepsPlaylistsNewestFirstOnceEachAndOpensThem() throws Exception {
        Activity selector = open("IPTV");
        // An empty URL is refused with a toast and adds no row.
        add(selector, "", "nothing");
        assertEquals("m3u URL is mandatory", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows(selector));

        String first = playlistFile("iptv/http_lists/first.m3u").getPath(), second = playlistFile("iptv/second.m3u8").getPath();
        add(selector, first, "First");
        // Adding a local file opens it at once, with the path unchanged.
        assertEquals(first, openedPath(selector));
        add(selector, second, "Second");
        // Re-adding an existing URL under another name neither adds a row nor renames the old one,
        // and the order stays newest first: Second, then First.
        add(selector, first, "Again");
        assertEquals(List.of("Second " + second, "First " + first), rows(selector));

        // A fresh selector shows the same two rows, so the list is stored beyond the activity.
        Activity again = open("IPTV");
        assertEquals(List.of("Second " + second, "First " + first), rows(again));
        // Any intent queued before the tap is dropped, so openedPath reads the one the tap starts.
        shadowOf(again).clearNextStartedActivities();
        // Row 1 is First, the older list.
        click(((RecyclerView) again.findViewById(R.id.playlist_recycler)).getChildAt(1));
        assertEquals(first, openedPath(again));
    }

    /**
     * Taps the row's options view, then fires the chosen item through the popup menu's own
     * listener and lets the looper run.
     */
    static void rowMenu(Activity selector, int row, int item) {
        click(((RecyclerView) selector.findViewById(R.id.playlist_recycler)).getChildAt(row).findViewById(R.id.textViewOptions));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    @Test
    public void rowMenuRenamesAndDeletes() throws Exception {
        Activity selector = open("IPTV");
        String first = playlistFile("a.m3u").getPath(), second = playlistFile("b.m3u").getPath();
        add(selector, first, "First");
        add(selector, second, "Second");
        rowMenu(selector, 1, R.id.m3u_rename);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) find(rename.getWindow().getDecorView(), "First")).setText("Renamed");
        click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(List.of("Second " + second, "Renamed " + first), rows(selector));
        rowMenu(selector, 0, R.id.m3u_delete);
        // Deleting row 0 removes Second, and a new selector shows only Renamed, so both edits were
        // stored.
        assertEquals(List.of("Renamed " + first), rows(open("IPTV")));
    }

    @Test
    public void fileChooserShowsFoldersAndPlaylistsAndFillsTheUrl() throws Exception {
        // The folder holds a .m3u, an upper-case .M3U8, a .txt and an empty subfolder, to check
        // which entries the chooser lists.
        File m3u = playlistFile("lists/tv.m3u");
        playlistFile("lists/radio.M3U8");
        playlistFile("lists/notes.txt");
        new File(m3u.getParentFile(), "old").mkdirs();
        Activity selector = open("IPTV");
        click(selector.findViewById(R.id.choose_m3u));
        ListView entries = first(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
        // The chooser starts at the external storage root and lists .. plus each folder with a
        // trailing slash.
        assertEquals(List.of("..", "lists/"), entries(entries));
        shadowOf(entries).performItemClick(1);
        // Inside lists the chooser shows .., the folder, then both playlists whatever the case of
        // their extension; notes.txt is left out.
        assertEquals(List.of("..", "old/", "radio.M3U8", "tv.m3u"), entries(entries));
        // Index 3 is tv.m3u, and tapping it puts its full path into the URL field.
        shadowOf(entries).performItemClick(3);
        assertEquals(m3u.getPath(), ((TextView) selector.findViewById(R.id.url_m3u)).getText().toString());
    }

    static List<String> entries(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return shown;
    }

    @Test
    public void anHttpPlaylistIsDownloadedThenOpened() {
        Activity selector = open("IPTV");
        add(selector, base + "/lists/world.m3u", "World");
        // A progress dialog is shown while the download runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // await runs the main looper until the download's result has started IpMu.
        assertTrue(await(() -> shadowOf(selector).peekNextStartedActivity() != null));
        // Downloaded lists are saved under the app's external files dir in iptv/, keeping the file
        // name from the URL.
        File saved = new File(selector.getExternalFilesDir(null), "iptv/world.m3u");
        assertEquals(saved.getPath(), openedPath(selector));
        assertTrue(saved.length() > 0);
        assertTrue(fetched.contains("/lists/world.m3u"));

        // With the server stopped, the second download fails; it must toast the URL and open
        // nothing.
        web.stop(0);
        shadowOf(selector).clearNextStartedActivities();
        add(selector, base + "/lists/gone.m3u", "Gone");
        assertTrue(await(() -> ("Download failed: " + base + "/lists/gone.m3u").equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(selector).getNextStartedActivity());
    }

    /**
     * Opens IpMu directly on a local copy of the playlist, skipping the selector.
     */
    Activity channels() throws Exception {
        Intent intent = new Intent(app, IpMu.class).putExtra("M3U_PATH", playlistFile("iptv/channels.m3u").getPath());
        return Robolectric.buildActivity(IpMu.class, intent).setup().visible().get();
    }

    @Test
    public void listsTheChannelsAndCastsOne() throws Exception {
        app.setRokuIp("127.0.0.1");
        Activity ipmu = channels();
        assertEquals(List.of("News One http://streams.test/news/index.m3u8", "Jazz Radio, Live http://streams.test/jazz.m3u8",
                "Sport Live http://streams.test/sport/live.m3u8"), rows(ipmu));
        // Logos load from tvg-logo; Jazz Radio has none, so exactly two logo paths are expected.
        assertTrue(await(() -> fetched.contains("/logo/news.png") && fetched.contains("/logo/sport.png")));
        click(((RecyclerView) ipmu.findViewById(R.id.playlist_recycler)).getChildAt(1));
        // The cast goes to the input endpoint, with the stream URL as both u and videoName and
        // m3u8 as the format.
        String sent = "POST /input/15985 t=v&u=http://streams.test/jazz.m3u8&videoName=http://streams.test/jazz.m3u8&k=(null)&videoFormat=m3u8";
        assertTrue(await(() -> roku.requests.contains(sent)));
    }

    @Test
    public void aChannelTheRokuDoesNotTakeSaysFailedAndOpensDiscovery() throws Exception {
        app.setRokuIp("127.0.0.1");
        // With the RokuDevice stopped the cast cannot connect, so the screen toasts Casting Failed
        // and opens DiscoveryDialog to pick a Roku again.
        roku.stop();
        Activity ipmu = channels();
        // This is called for its idle, which lays out the rows before one is clicked.
        rows(ipmu);
        click(((RecyclerView) ipmu.findViewById(R.id.playlist_recycler)).getChildAt(0));
        assertTrue(await(() -> "Casting Failed".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(DiscoveryDialog.class.getName(), shadowOf(ipmu).getNextStartedActivity().getComponent().getClassName());
    }
}
