package com.galviria.webviewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.galviria.webviewapp.player.PlayerActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app from its start, with one MockWebServer on the setting's port standing for the links
 * server (/links) and the video host (/page).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String PAGE = "http://localhost:8080/page";

    MockWebServer server = new MockWebServer();
    Map<String, MockResponse> answers = new HashMap<>();

    @Before
    public void setUp() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = answers.get(request.getPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start(8080);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    static String link(String pid) {
        return "http://localhost:8080/player?pid=" + pid + "&link=" + PAGE + "&name=Episode%201";
    }

    static MockResponse links(String status, JSONObject data) throws Exception {
        return new MockResponse().setBody(new JSONObject().put("status", status).put("data", data.toString()).toString());
    }

    static JSONObject videos(String... qualityAndUrl) throws Exception {
        JSONArray videos = new JSONArray();
        for (int i = 0; i < qualityAndUrl.length; i += 2) {
            videos.put(new JSONObject().put("quality", qualityAndUrl[i]).put("url", qualityAndUrl[i + 1]));
        }
        return new JSONObject().put("videos", videos);
    }

    /** A form field of the multipart body that ThreadWorker posts to the links server. */
    static String field(RecordedRequest request, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\".*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL)
                .matcher(request.getBody().clone().readUtf8());
        return m.find() ? m.group(1) : null;
    }

    static Intent started(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void severalQualitiesShowTheirButtonsAndATapPlaysOne() throws Exception {
        answers.put("/page", new MockResponse().setBody("PAGE"));
        answers.put("/links", links("ok", videos("1080p", "http://v/1080.mp4", "720p", "http://v/720.mp4")));

        MainActivity main = Launch.open(link("3"));

        RecordedRequest host = server.takeRequest();
        assertEquals("POST", host.getMethod());
        assertEquals(0, host.getBodySize());
        RecordedRequest links = server.takeRequest();
        assertEquals("/links", links.getPath());
        assertEquals("3", field(links, "player_id"));
        assertEquals(PAGE, field(links, "player_link"));
        assertEquals("PAGE", field(links, "return_content"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.q_1080p).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.q_720p).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.q_480p).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.q_360p).getVisibility());
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dialog.findViewById(R.id.q_720p).getLayoutParams();
        assertEquals(0.5f, lp.weight, 0f);
        assertEquals(140, lp.height);

        dialog.findViewById(R.id.q_720p).performClick();
        Intent intent = started(main);
        assertEquals("http://v/720.mp4", intent.getStringExtra("videoURL"));
        assertEquals("Episode 1", intent.getStringExtra("episode_name"));
        assertEquals("", intent.getStringExtra("referer"));
        assertFalse(intent.getBooleanExtra("is_Error", true));
    }

    @Test
    public void doodstreamPlaysTheSecondFetchWithItsSuffixAndReferer() throws Exception {
        answers.put("/page", new MockResponse().setBody("<script>'/pass_md5/abc'</script>"));
        answers.put("/links", links("dood", new JSONObject()
                .put("url", "http://localhost:8080/pass_md5/abc")
                .put("referrer", PAGE)
                .put("suffix", "?token=abc&expiry=1")));
        answers.put("/pass_md5/abc", new MockResponse().setBody("http://v/dood"));

        MainActivity main = Launch.open(link("20"));

        assertEquals("GET", server.takeRequest().getMethod());
        server.takeRequest();
        RecordedRequest second = server.takeRequest();
        assertEquals("/pass_md5/abc", second.getPath());
        assertEquals(PAGE, second.getHeader("Referer"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent intent = started(main);
        assertEquals("http://v/dood?token=abc&expiry=1", intent.getStringExtra("videoURL"));
        assertEquals("https://dood.so", intent.getStringExtra("referer"));
    }

    @Test
    public void failuresOpenThePlayerInErrorMode() throws Exception {
        Intent intent = started(Launch.open("http://localhost:8080/player?pid=5&name=Episode%201"));
        assertTrue(intent.getBooleanExtra("is_Error", false));
        assertEquals(0, server.getRequestCount());

        answers.put("/page", new MockResponse().setResponseCode(500));
        intent = started(Launch.open(link("5")));
        assertTrue(intent.getBooleanExtra("is_Error", false));
        assertEquals("err_get_from_vidoza_2", intent.getStringExtra("error_name"));
        intent = started(Launch.open(link("20")));
        assertEquals("err_get_from_doodstream_2", intent.getStringExtra("error_name"));
        assertEquals(2, server.getRequestCount());

        answers.put("/page", new MockResponse().setBody("PAGE"));
        answers.put("/links", links("error", new JSONObject()));
        intent = started(Launch.open(link("5")));
        assertTrue(intent.getBooleanExtra("is_Error", false));
        assertEquals("err_get_from_php_server_4", intent.getStringExtra("error_name"));

        // Any other pid still asks the links server, with nothing fetched from the host.
        Launch.open(link("7"));
        for (int i = 0; i < 4; i++) {
            server.takeRequest();
        }
        RecordedRequest links = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("/links", links.getPath());
        assertEquals("", field(links, "return_content"));
    }

    @Test
    public void cancelAndBackCloseTheDialogAndAnEmptyUrlPlaysNothing() throws Exception {
        answers.put("/page", new MockResponse().setBody("PAGE"));
        answers.put("/links", links("ok", videos("1080p", "http://v/1080.mp4", "480p", "")));

        MainActivity main = Launch.open(link("5"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_cancel).performClick();
        assertFalse(dialog.isShowing());

        main = Launch.open(link("5"));
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.q_480p).performClick();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
    }
}
