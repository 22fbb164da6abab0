/*
 * Types a URL into the Stream screen, picks a kind in the spinner and submits, then checks what
 * reaches the RokuDevice at 127.0.0.1. stream sets the text and spinner position before clicking,
 * and the tests take positions 0, 1 and 2 as video, music and image. Every test but the hint one
 * sets the Roku address before opening the screen.
 */
package tv.cast.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StreamTest extends AppTest {
    static void stream(Activity screen, String url, int kind) {
        ((TextView) screen.findViewById(R.id.StreamURL)).setText(url);
        ((Spinner) screen.findViewById(R.id.mySpinner)).setSelection(kind);
        click(screen.findViewById(R.id.submitStream));
    }

    @Test
    public void streamsATypedUrlAsVideoMusicAndImage() {
        app.setRokuIp("127.0.0.1");
        Activity screen = open("Stream");
        // These are the decoded lines the device logs: a %20 still present after decoding means
        // the URL's space was sent encoded twice (%2520), while videoName's space was encoded
        // once.
        String[] sent = {
                "POST /input/15985 t=v&u=http://media.test/live/news%20feed.m3u8&videoName=news feed&k=(null)&videoFormat=m3u8",
                "POST /input/15985 t=a&u=http://media.test/radio/jazz.mp3&songname=jazz&songFormat=mp3",
                "POST /input/15985 t=p&u=http://media.test/pics/sky.jpg"};
        String[] urls = {"http://media.test/live/news feed.m3u8", "http://media.test/radio/jazz.mp3", "http://media.test/pics/sky.jpg"};
        for (int kind = 0; kind < 3; kind++) {
            stream(screen, urls[kind], kind);
            String expected = sent[kind];
            assertTrue(expected, await(() -> roku.requests.contains(expected)));
        }
        assertTrue(await(() -> "Playing on Roku".equals(ShadowToast.getTextOfLatestToast())));

        stream(screen, "http://media.test/vod/clip.mp4?token=1&quality=hd", 0);
        // queries keeps the raw query, so this checks that the ?, = and & after mp4 were
        // percent-encoded into videoFormat rather than splitting it into separate parameters.
        assertTrue("the format's query stays in the format",
                await(() -> roku.queries.stream().anyMatch(query -> query.endsWith("&videoFormat=mp4%3Ftoken%3D1%26quality%3Dhd"))));
    }

    @Test
    public void aUrlWithoutSlashOrDotIsRefused() throws Exception {
        app.setRokuIp("127.0.0.1");
        Activity screen = open("Stream");
        for (String url : new String[]{"media.test", "http://localhost/live"}) {
            ShadowToast.reset();
            stream(screen, url, 0);
            assertEquals("Please Check Stream URL", ShadowToast.getTextOfLatestToast());
        }
        // The pause leaves time for any late request to arrive, so the empty log shows neither URL
        // was sent.
        Thread.sleep(500);
        assertTrue(roku.requests.isEmpty());
    }

    @Test
    public void withNoRokuTheHintShows() {
        // No Roku address is set here, so the submit is expected to bring up the tap-target hint.
        Activity screen = open("Stream");
        stream(screen, "http://media.test/live/news.m3u8", 0);
        assertNotNull(RokuTest.hint(screen));
    }
}
