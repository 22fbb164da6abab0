package tv.cast.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MediaTest extends AppTest {
    @Before
    public void setUpHost() throws Exception {
        // Registering under the authority "media" makes MediaStore content URIs resolve to
        // MediaRows.
        Robolectric.buildContentProvider(MediaRows.class).create("media");
        // The storage root matches ROOT's prefix, so the screens' path queries match the rows.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        app.setRokuIp("127.0.0.1");
    }

    /** Stops the phone's server that a Cast screen started, as the end of the app's process would. */
    @After
    public void stopPhoneServer() throws Exception {
        // server is private in Cast, so it is read by reflection; null means that screen started
        // no server.
        Field server = Cast.class.getDeclaredField("server");
        server.setAccessible(true);
        for (Activity cast : casts) {
            if (server.get(cast) != null) {
                ((SimpleWebServer) server.get(cast)).stop();
            }
        }
        // casts is static and shared across tests, so it is emptied after each one.
        casts.clear();
    }

    static final List<Activity> casts = new ArrayList<>();

    /** Opens a launcher screen and the file at this grid position in Cast. */
    static Activity cast(String button, int position) {
        Activity grid = open(button);
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        // Waits until both MediaRows files of that kind are laid out before tapping.
        assertTrue(await(() -> recycler.getChildCount() == 2));
        click(recycler.findViewHolderForAdapterPosition(position).itemView);
        Activity cast = started(grid);
        casts.add(cast);
        return cast;
    }

    /** The /input requests that the stand-in got since the last call. */
    List<String> inputs() {
        List<String> found = new ArrayList<>();
        // The list is copied and cleared under its own lock, so each call returns only the
        // requests since the last call; the clear also drops non-input requests such as
        // keypresses.
        synchronized (roku.requests) {
            for (String request : roku.requests) {
                if (request.startsWith("POST /input/15985")) {
                    found.add(request.substring("POST /input/15985 ".length()));
                }
            }
            roku.requests.clear();
        }
        return found;
    }

    /**
     * Keeps draining until count inputs are gathered or await's ten seconds run out, then returns
     * what it has, which may be fewer.
     */
    List<String> awaitInputs(int count) {
        List<String> found = new ArrayList<>();
        await(() -> {
            found.addAll(inputs());
            return found.size() >= count;
        });
        return found;
    }

    static String title(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void gridsShowTheFilesInReverseOfTheQueryOrder() {
        String[] buttons = {"Videos", "Music", "Photos"};
        String[][][] files = {MediaRows.VIDEOS, MediaRows.SONGS, MediaRows.PHOTOS};
        for (int i = 0; i < buttons.length; i++) {
            RecyclerView recycler = open(buttons[i]).findViewById(R.id.recycler);
            // Grid position 0 shows the last query row, hence files[i][1 - position]; for Photos,
            // position 0 is hills.png and position 1 is beach.jpg.
            assertTrue(await(() -> recycler.getChildCount() == 2));
            for (int position = 0; position < 2; position++) {
                View cell = recycler.findViewHolderForAdapterPosition(position).itemView;
                assertEquals(files[i][1 - position][0], ((TextView) cell.findViewById(R.id.MediaName)).getText().toString());
            }
        }
    }

    @Test
    public void castsAVideoFromThePhonesServerToTheRokuAlone() throws Exception {
        File clip = new File(MediaRows.ROOT + "first clip.mp4");
        // Only a folder this test created is removed afterwards.
        boolean made = clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), "video bytes".getBytes());
        try {
            // Position 1 is the first query row, first clip.mp4, matching the file written above.
            Activity cast = cast("Videos", 1);
            assertEquals("first clip.mp4", title(cast));
            List<String> sent = awaitInputs(1);
            assertTrue(await(() -> "Playing on Roku".equals(ShadowToast.getTextOfLatestToast())));
            sent.addAll(inputs());
            // The space is escaped in u but not in videoName, which also drops the extension.
            String video = "t=v&u=http://127.0.0.1:8000/emulated/0/RokuCastTest/first%20clip.mp4"
                    + "&videoName=first clip&k=(null)&videoFormat=mp4";
            assertEquals("no thumbnail can be made of these bytes, so none is sent", List.of(video), sent);
            // The phone's server serves the file while the requester is the chosen Roku.
            try (InputStream served = new URL("http://127.0.0.1:8000/emulated/0/RokuCastTest/first%20clip.mp4").openStream()) {
                assertEquals("video bytes", new String(served.readAllBytes()));
            }
            // Once another Roku is chosen, the same local request comes from a host that no longer
            // matches, so the server answers 403.
            app.setRokuIp("127.0.0.2");
            HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:8000/emulated/0/RokuCastTest/first%20clip.mp4").openConnection();
            assertEquals("a host that is not the Roku is refused", 403, other.getResponseCode());
        } finally {
            clip.delete();
            if (made) {
                clip.getParentFile().delete();
            }
        }
    }

    @Test
    public void castsASongAndAPhoto() {
        Activity song = cast("Music", 0);
        assertEquals("song two.flac", title(song));
        // A song sends two inputs: the audio with songname and songFormat, and a picture input.
        List<String> sent = awaitInputs(2);
        // remove returns true only if that exact audio request was sent, which leaves the picture
        // request as the only entry.
        assertTrue(sent.remove("t=a&u=http://127.0.0.1:8000/emulated/0/RokuCastTest/song%20two.flac&songname=song two&songFormat=flac"));
        assertTrue("a thumbnail too", sent.get(0).startsWith("t=p&u="));
        // The player controls show for music and are hidden for photos.
        assertEquals(View.VISIBLE, song.findViewById(R.id.player_controls).getVisibility());

        Activity photo = cast("Photos", 1);
        assertEquals("beach.jpg", title(photo));
        assertEquals(List.of("t=p&u=http://127.0.0.1:8000/emulated/0/RokuCastTest/beach.jpg"), awaitInputs(1));
        assertEquals(View.GONE, photo.findViewById(R.id.player_controls).getVisibility());
    }

    @Test
    public void nextAndPreviousCastTheNeighboursAndStopAtTheEnds() {
        Activity cast = cast("Photos", 0);
        assertEquals("hills.png", title(cast));
        awaitInputs(1);
        // At the first file Previous keeps the title, and at the last file Next does the same;
        // only a real move is followed by a cast.
        click(cast.findViewById(R.id.castPrev));
        assertEquals("hills.png", title(cast));
        click(cast.findViewById(R.id.castNext));
        assertEquals("beach.jpg", title(cast));
        assertEquals(List.of("t=p&u=http://127.0.0.1:8000/emulated/0/RokuCastTest/beach.jpg"), awaitInputs(1));
        click(cast.findViewById(R.id.castNext));
        assertEquals("beach.jpg", title(cast));
        click(cast.findViewById(R.id.castPrev));
        assertEquals("hills.png", title(cast));
        assertEquals(List.of("t=p&u=http://127.0.0.1:8000/emulated/0/RokuCastTest/hills.png"), awaitInputs(1));
    }

    @Test
    public void remoteKeysArePressedOnTheRoku() {
        Activity cast = cast("Music", 1);
        String[][] keys = {{"rewind", "rev"}, {"playpause", "play"}, {"forward", "fwd"}};
        // This is the thread count before the keys are pressed; the check below allows fewer than
        // five new threads across the three presses.
        int threads = Thread.activeCount();
        for (String[] key : keys) {
            // Each button is found by its resource name, so the table pairs it with the key path
            // the Roku receives.
            click(cast.findViewById(cast.getResources().getIdentifier(key[0], "id", cast.getPackageName())));
            assertTrue(key[1], await(() -> roku.requests.contains("POST /keypress/" + key[1])));
        }
        assertTrue("no new request queue a key", Thread.activeCount() < threads + 5);
    }

    @Test
    public void withWifiOffItAsksForWifiAndSendsNothing() throws Exception {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        cast("Videos", 0);
        assertEquals("Make Sure You are connected to WiFi", ShadowToast.getTextOfLatestToast());
        // Waits half a second so a late cast would show up before checking that none was sent.
        Thread.sleep(500);
        assertTrue(inputs().isEmpty());
    }

    @Test
    public void withNoRokuTheHintShowsAndNothingIsSent() throws Exception {
        // With no Roku chosen, the Cast screen shows the hint that RokuTest.hint finds, and sends
        // nothing.
        app.setRokuIp(null);
        Activity cast = cast("Photos", 0);
        assertNotNull(RokuTest.hint(cast));
        Thread.sleep(500);
        assertTrue(inputs().isEmpty());
    }
}
