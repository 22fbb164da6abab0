/*
 * Checks that each launcher button opens its screen, that the cast item starts DiscoveryDialog for
 * a result, and how a back press shows the interstitial. The first test pairs its two arrays by
 * index, so each label must sit at the same position as the class it opens. The back test depends
 * on order: the first press shows the ad and stamps the time, and the second press, within
 * AD_INTERVAL of it, must show nothing.
 */
package tv.cast.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTest {

    @Test
    public void eachLauncherButtonOpensItsScreen() {
        String[] buttons = {"Videos", "Music", "Photos", "Stream", "IPTV", "Roku apps"};
        Class<?>[] screens = {VideoDisplay.class, MusicDisplay.class, ImageDisplay.class, Streame.class,
                IpMuSelector.class, Application.class};
        for (int i = 0; i < buttons.length; i++) {
            Activity screen = open(buttons[i]);
            assertEquals(screens[i], screen.getClass());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void castItemOpensDiscoveryDialog() {
        Activity screen = open("Stream");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.cast));
        ShadowActivity.IntentForResult next = shadowOf(screen).peekNextStartedActivityForResult();
        // Request code 1 is what the screen passes when it starts the dialog; peeking leaves the
        // intent queued for started to read next.
        assertEquals(1, next.requestCode);
        assertEquals(DiscoveryDialog.class, started(screen).getClass());
    }

    @Test
    public void backShowsAnInterstitialOnlyOnceWithinTscamAndReturnsOk() {
        Activity videos = open("Videos");
        assertTrue(app.isAdLoaded());
        long before = System.currentTimeMillis();
        videos.onBackPressed();
        assertFalse("the loaded ad was shown", app.isAdLoaded());
        // A time no earlier than just before the press shows it was stamped by this press.
        assertTrue(app.getTime() >= before);
        assertEquals(Activity.RESULT_OK, shadowOf(videos).getResultCode());
        assertTrue(videos.isFinishing());

        Activity stream = open("Stream");
        assertTrue("a new ad was asked for", app.isAdLoaded());
        long shownAt = app.getTime();
        stream.onBackPressed();
        assertTrue("no second ad within AD_INTERVAL", app.isAdLoaded());
        assertEquals(shownAt, (long) app.getTime());
        assertEquals(Activity.RESULT_OK, shadowOf(stream).getResultCode());
    }
}
