package tv.cast.roku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import roku.RokuDevice;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * What the tests share: the Roku stand-in, the app started from its launcher screen, screens opened the way a user
 * opens them, and the main looper run while an answer is awaited.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    DataHolder app;
    RokuDevice roku;

    @Before
    public void startRokuAndPointDiscoveryAtIt() throws Exception {
        roku = new RokuDevice();
        app = (DataHolder) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Roku", Context.MODE_PRIVATE).edit().putString("SSDP_HOST", "127.0.0.1").commit();
    }

    @After
    public void stopRoku() {
        roku.stop();
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the launcher button with this text and starts the screen that it asks for. */
    static Activity open(String button) {
        MainActivity main = launch();
        click(find(main.getWindow().getDecorView(), button));
        return started(main);
    }

    /** Starts the activity that this one asked for last. */
    static Activity started(Activity from) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        Intent intent = next.intent;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void click(View view) {
        idle();
        view.performClick();
        idle();
    }

    /** The view showing exactly this text, in the tree under root. */
    static View find(View root, String text) {
        return first(root, view -> view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()));
    }

    /** The first view of this type in the tree under root. */
    static <T extends View> T first(View root, Class<T> type) {
        return type.cast(first(root, type::isInstance));
    }

    static View first(View root, Predicate<View> wanted) {
        if (wanted.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = first(((ViewGroup) root).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }
}
