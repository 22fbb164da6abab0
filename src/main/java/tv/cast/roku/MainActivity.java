/*
 * Builds the launcher screen in code: one button per entry of NAMES, each starting the activity at
 * the same index of SCREENS. Each start passes the external storage root as folderPath and the
 * button's text as folderName. After the buttons are set, it asks for permission to read media.
 */
package tv.cast.roku;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * The launcher screen: one button per feature, each opening its screen.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * NAMES and SCREENS are parallel arrays and must keep the same length and order, because a
     * button's index picks its screen.
     */
    private static final String[] NAMES = {"Videos", "Music", "Photos", "Stream", "IPTV", "Roku apps"};
    private static final Class<?>[] SCREENS = {VideoDisplay.class, MusicDisplay.class, ImageDisplay.class,
            Streame.class, IpMuSelector.class, Application.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < NAMES.length; i++) {
            // The index is copied to a final local so that each listener keeps its own value.
            final int screen = i;
            Button button = new Button(this);
            button.setText(NAMES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, SCREENS[screen]);
                    intent.putExtra("folderPath", Environment.getExternalStorageDirectory().getPath());
                    intent.putExtra("folderName", NAMES[screen]);
                    startActivityForResult(intent, 2);
                }
            });
            buttons.addView(button);
        }
        setContentView(buttons);
        // From API 33 on, media access is granted per type, so the three media permissions are
        // requested; older versions use the single storage permission.
        String[] permissions = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        // The buttons are already in place, so the screen is built whether or not the request is
        // granted.
        ActivityCompat.requestPermissions(this, permissions, 1);
    }
}
