package com.galviria.webviewapp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.widget.VideoView;

import com.galviria.webviewapp.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private PlayerActivity start(String videoURL, String referer, boolean is_Error, String error_name, String error_content) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("videoURL", videoURL);
        intent.putExtra("referer", referer);
        intent.putExtra("episode_name", "Episode 1");
        intent.putExtra("is_Error", is_Error);
        intent.putExtra("error_name", error_name);
        intent.putExtra("error_content", error_content);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playsTheURLWithItsRefererOrShowsTheError() {
        PlayerActivity player = start("http://host/v.mp4?token=t", "https://dood.so", false, null, null);
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals("Episode 1", player.getTitle().toString());
        assertEquals(Uri.parse("http://host/v.mp4?token=t"), ReflectionHelpers.getField(video, "mUri"));
        Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
        assertEquals("https://dood.so", headers.get("Referer"));

        player = start("http://host/720.mp4", "", false, null, null);
        headers = ReflectionHelpers.getField(player.findViewById(R.id.video_view), "mHeaders");
        assertEquals(0, headers.size());

        player = start("", "", true, "err_get_from_vidoza_2", "Request Not Successful");
        TextView error_text = player.findViewById(R.id.error_text);
        assertEquals("err_get_from_vidoza_2: Request Not Successful", error_text.getText().toString());
        assertNull(ReflectionHelpers.getField(player.findViewById(R.id.video_view), "mUri"));
    }
}
