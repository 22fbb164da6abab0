/*
 * Drives the app's Roku flows through Robolectric against the RokuDevice that AppTest keeps in
 * roku: choosing a device found by SSDP, disconnecting it, a search with no answer, the tap-target
 * hint and the channel grid. The static helpers set the path each test follows, and StreamTest
 * reuses hint. chooser clicks the cast item and waits for the search to end, chooseRoku taps the
 * one listed device, and answer hands the dialog's result back to the screen, which otherwise
 * never learns of the choice. Outcomes are read from the device's request log and from the
 * drawable the cast icon was created from.
 */
package tv.cast.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class RokuTest extends AppTest {
    /** Opens DiscoveryDialog from the cast item of this screen and waits for the search's end. */
    static DiscoveryDialog chooser(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.cast);
        DiscoveryDialog dialog = (DiscoveryDialog) started(screen);
        TextView status = dialog.findViewById(R.id.status);
        // While the status still starts with "Searching" the SSDP search is running, so reading
        // the device list earlier could find it empty.
        assertTrue(await(() -> !status.getText().toString().startsWith("Searching")));
        return dialog;
    }

    /** Hands what the dialog returned back to the screen that opened it. */
    static void answer(Activity screen, DiscoveryDialog dialog) {
        // Code and data come from the dialog's shadow, so call this only after the dialog has set
        // its result, as after a device tap or the disconnect click.
        shadowOf(screen).receiveResult(new Intent(screen, DiscoveryDialog.class),
                shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /**
     * Gives the resource id the cast item's icon was created from, so the tests can tell connected
     * (the _30_ icon) from disconnected (the _00_ icon).
     */
    static int castIcon(Activity screen) {
        return shadowOf(shadowOf(screen).getOptionsMenu().findItem(R.id.cast).getIcon()).getCreatedFromResId();
    }

    /** Chooses the stand-in from this screen through the SSDP search. */
    static void chooseRoku(Activity screen) {
        DiscoveryDialog dialog = chooser(screen);
        ListView devices = dialog.findViewById(R.id.devices);
        // Exactly one entry is expected, so position 0 is the local RokuDevice; a second responder
        // fails here instead of being chosen by mistake.
        assertEquals(1, devices.getCount());
        shadowOf(devices).performItemClick(0);
        answer(screen, dialog);
    }

    @Test
    public void choosingAndDisconnectingARokuBySsdp() {
        Activity stream = open("Stream");
        assertEquals(R.drawable.ic_mr_button_connected_00_dark, castIcon(stream));
        chooseRoku(stream);
        assertEquals("127.0.0.1", app.getRokuIp());
        assertEquals(R.drawable.ic_mr_button_connected_30_dark, castIcon(stream));

        DiscoveryDialog dialog = chooser(stream);
        View disconnect = dialog.findViewById(R.id.disconnect);
        assertEquals(View.VISIBLE, disconnect.getVisibility());
        disconnect.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        answer(stream, dialog);
        // getRokuIp gives the text "null" after a disconnect, not a null reference, so the string
        // is compared.
        assertEquals("null", app.getRokuIp());
        assertEquals(R.drawable.ic_mr_button_connected_00_dark, castIcon(stream));
    }

    @Test
    public void withNoRokuAnsweringTheDialogSaysSo() {
        // With the device stopped its SSDP socket is closed, so the search gets no answer and must
        // end on the empty-list status.
        roku.stop();
        DiscoveryDialog dialog = chooser(open("Stream"));
        assertEquals(0, ((ListView) dialog.findViewById(R.id.devices)).getCount());
        assertEquals("No Roku found on this network", ((TextView) dialog.findViewById(R.id.status)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.disconnect).getVisibility());
    }

    @Test
    public void withNoRokuTheHintPointsAtCastAndOpensDiscovery() {
        Activity apps = open("Roku apps");
        TapTargetView hint = hint(apps);
        assertNotNull("the tap-target hint shows", hint);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View cast = apps.findViewById(R.id.toolbar).findViewById(R.id.cast);
        int[] at = new int[2];
        cast.getLocationInWindow(at);
        // The tap aims at the cast item's centre in window coordinates: an item at (600, 40) sized
        // 96 by 96 gives x = 648 and y = 88.
        float x = at[0] + cast.getWidth() / 2f, y = at[1] + cast.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(DiscoveryDialog.class, started(apps).getClass());
    }

    static TapTargetView hint(Activity screen) {
        return first(screen.getWindow().getDecorView(), TapTargetView.class);
    }

    @Test
    public void listsTheRokusChannelsAndLaunchesOne() throws Exception {
        Activity apps = open("Roku apps");
        chooseRoku(apps);
        RecyclerView grid = apps.findViewById(R.id.recyclerView);
        assertTrue(await(() -> grid.getAdapter().getItemCount() == 5 && grid.getChildCount() == 5));
        assertTrue(roku.requests.contains("GET /query/apps"));
        String[] ids = {"12", "837", "2285", "13", "61322"};
        assertTrue(await(() -> {
            for (String id : ids) {
                if (!roku.requests.contains("GET /query/icon/" + id)) {
                    return false;
                }
            }
            return true;
        }));
        View youTube = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("YouTube", ((TextView) youTube.findViewById(R.id.MediaName)).getText().toString());
        youTube.performClick();
        assertTrue(await(() -> "YouTube is Launched".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(roku.requests.contains("POST /launch/837"));

        chooseRoku(apps);
        assertTrue(await(() -> roku.requests.stream().filter("GET /query/apps"::equals).count() == 2));
        // The pause and idle let the second list arrive and be applied before counting; five
        // rather than ten shows the new list replaced the old one instead of being added to it.
        Thread.sleep(300);
        idle();
        assertEquals("chosen again, the apps are listed once", 5, grid.getAdapter().getItemCount());
    }
}
