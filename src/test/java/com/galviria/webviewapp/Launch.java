package com.galviria.webviewapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.galviria.webviewapp.player.PlayerActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app on Robolectric as a user would, and prints what the screen shows:
 * mvn -q test -Dtest=Launch -Dlink='LINK' [-Dtap=1080p|720p|480p|360p|cancel|back]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Opens MainActivity on the link and idles the main looper until the loading dialog closes. */
    static MainActivity open(String link) throws InterruptedException {
        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Dialog loading = ShadowDialog.getShownDialogs().get(shown);
        for (int i = 0; i < 3000 && loading.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    static int id(MainActivity main, String name) {
        return main.getResources().getIdentifier(name, "id", main.getPackageName());
    }

    @Test
    public void run() throws Exception {
        MainActivity main = open(System.getProperty("link"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog.isShowing()) {
            StringBuilder buttons = new StringBuilder("Quality dialog:");
            for (String quality : new String[] {"1080p", "720p", "480p", "360p"}) {
                if (dialog.findViewById(id(main, "q_" + quality)).getVisibility() == View.VISIBLE) {
                    buttons.append(' ').append(quality);
                }
            }
            System.out.println(buttons + " [Cancel]");

            String tap = System.getProperty("tap", "");
            if (tap.equals("back")) {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (!tap.isEmpty()) {
                View button = dialog.findViewById(id(main, tap.equals("cancel") ? "button_cancel" : "q_" + tap));
                System.out.println(button.isShown() ? "Tap: " + tap : "No " + tap + " button to tap");
                if (button.isShown()) {
                    button.performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(dialog.isShowing() ? "Quality dialog still open" : "Quality dialog closed");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        Intent started = shadowOf(main).getNextStartedActivity();
        if (started == null) {
            System.out.println("No player started");
            return;
        }
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        System.out.println("Player: " + player.getTitle());
        VideoView video = player.findViewById(R.id.video_view);
        Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
        if (headers == null) {
            System.out.println("  Error shown: " + ((TextView) player.findViewById(R.id.error_text)).getText());
        } else {
            System.out.println("  Plays: " + ReflectionHelpers.getField(video, "mUri"));
            System.out.println("  Referer: " + headers.getOrDefault("Referer", "(none)"));
        }
    }
}
