package com.galviria.webviewapp.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.galviria.webviewapp.R;

import java.util.HashMap;
import java.util.Map;

public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("episode_name"));

        // In error mode nothing is played; the error ThreadWorker recorded is shown instead.
        if (intent.getBooleanExtra("is_Error", false)) {
            TextView error_text = findViewById(R.id.error_text);
            error_text.setText(intent.getStringExtra("error_name") + ": " + intent.getStringExtra("error_content"));
            return;
        }

        // Some hosts only serve the video to requests that carry their Referer.
        Map<String, String> headers = new HashMap<>();
        String referer = intent.getStringExtra("referer");
        if (referer != null && !referer.isEmpty()) {
            headers.put("Referer", referer);
        }

        VideoView video_view = findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(video_view);
        video_view.setMediaController(controller);
        video_view.setVideoURI(Uri.parse(intent.getStringExtra("videoURL")), headers);
        video_view.start();
    }
}
