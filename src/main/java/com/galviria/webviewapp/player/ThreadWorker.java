/*
 * Resolves a playable video address from a link whose query carries pid, link and name, then opens
 * PlayerActivity with it. doInBackground reads the link, fetches the host page with OkHttp for the
 * given pid, and posts that page body to a server whose address comes from a string resource. The
 * server's JSON reply fills VideoLinks with quality and address pairs. onPostExecute then closes
 * the loading dialog it was given and either shows a quality picker or goes straight to the
 * player. The steps share state only through instance fields, and any failure sets is_Error,
 * error_name and error_content, which are forwarded to the player.
 */
package com.galviria.webviewapp.player;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galviria.webviewapp.R;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be run as execute(url, context, loadingDialog) in that order, because doInBackground casts
 * params by position and any other order throws ClassCastException.
 */
public class ThreadWorker extends AsyncTask<Object, Integer, Boolean> {

    //objects
    Context _context;
    Dialog loadingDialog;
    /**
     * Set to true by any failed fetch or bad reply; once true, doInBackground skips the server
     * call and onPostExecute opens the player in error mode instead of the picker.
     */
    Boolean is_Error = false;
    String error_name;
    String error_content;
    String player_id;
    String player_link;
    String episode_name;
    String global_url;
    /**
     * Stays empty unless a host fetch succeeds, and is sent to the server as it is either way.
     */
    String return_content = "";
    /**
     * Non-empty only for pid 20; it reaches the player as the referer extra and is not used by the
     * first doodstream request.
     */
    String referer;
    /**
     * Each row is {quality label, direct address}; get_actual_links replaces the whole array with
     * one sized to the server reply.
     */
    String[][] VideoLinks = new String[4][2];
    ImageView button_cancel;
    ImageView q_1080p;
    ImageView q_720p;
    ImageView q_480p;
    ImageView q_360p;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Object... params) {

        global_url = (String)params[0];
        _context = (Context)params[1];
        loadingDialog = (Dialog)params[2];
        // getQueryParameter returns null for an absent key, which the check below treats the same
        // as an empty value.
        Uri uri = Uri.parse(global_url);

        player_id = uri.getQueryParameter("pid");
        player_link = uri.getQueryParameter("link");
        episode_name = uri.getQueryParameter("name");
        referer = "";

        // Without both pid and link nothing is fetched and the player is later opened in error
        // mode.
        if (player_id == null || player_id.isEmpty() || player_link == null || player_link.isEmpty()) {
            is_Error = true;
        } else {
            // Any pid other than these four leaves return_content empty, and get_actual_links still
            // runs with it.
            if (player_id.equals("3")) {
                //fembed
                return_content = get_from_fembed();
            } else if (player_id.equals("5")) {
                //vidoza
                return_content = get_from_vidoza();
            } else if (player_id.equals("99")) {
                //streamtape
                return_content = get_from_streamtape();
            } else if (player_id.equals("20")) {
                //doodstream
                return_content = get_from_doodstream();
                referer = "https://dood.so";
            }
        }

        if (!is_Error) {
            //Send details  to web server to pull links from
            get_actual_links();
        }
        // Always true; success is carried by is_Error, which onPostExecute reads instead of this
        // result.
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Runs on the UI thread and comes before both branches, so the loading dialog closes
        // whether or not resolving worked.
        closeLoading();

        if (is_Error) {
            showPlayer("Error");
        } else {
            playDialog();
        }
    }

    /**
     * Sends a GET to player_link and returns the body. A non-2xx reply or an IOException records
     * an error name and text, sets is_Error and returns an empty string. The other host fetchers
     * follow the same pattern with their own error names.
     */
    public String get_from_streamtape() {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(player_link)
                .get()
                .addHeader("cache-control", "no-cache")
                .build();

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // The body is read fully into a String, which doInBackground stores as
                // return_content.
                return response.body().string();
            } else {
                response.close();
                error_name = "err_get_from_streamtape_2";
                error_content = "Request Not Successful";
                Log.e(error_name, error_content);
            }
        } catch (IOException e) {
            error_name = "err_get_from_streamtape_1";
            error_content = e.getMessage();
            Log.e(error_name, error_content);
        }

        // Reached only through the two failure branches, since success returns early.
        is_Error = true;
        return "";
    }

    /**
     * Same GET pattern as get_from_streamtape, logging doodstream error names on failure.
     */
    public String get_from_doodstream() {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(player_link)
                .get()
                .addHeader("cache-control", "no-cache")
                .build();

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body().string();
            } else {
                response.close();
                error_name = "err_get_from_doodstream_2";
                error_content = "Request Not Successful";
                Log.e(error_name, error_content);
            }
        } catch (IOException e) {
            error_name = "err_get_from_doodstream_1";
            error_content = e.getMessage();
            Log.e(error_name, error_content);
        }

        is_Error = true;
        return "";
    }

    /**
     * Called only from get_actual_links for a "dood" reply, with an address and referrer taken
     * from the server's data. Its body becomes the front of the final video address. On failure it
     * sets is_Error and returns an empty string, so only the suffix is stored.
     */
    public String get_from_doodstream_2(String doodstream_url, String doodstream_referrer) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(doodstream_url)
                .get()
                .addHeader("cache-control", "no-cache")
                .addHeader("Referer", doodstream_referrer)
                .build();

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body().string();
            } else {
                response.close();
                error_name = "err_get_from_doodstream2_2";
                error_content = "Request Not Successful";
                Log.e(error_name, error_content);
            }
        } catch (IOException e) {
            error_name = "err_get_from_doodstream2_1";
            error_content = e.getMessage();
            Log.e(error_name, error_content);
        }

        is_Error = true;
        return "";
    }

    public String get_from_fembed() {
        OkHttpClient client = new OkHttpClient();

        // This host is fetched by POST with an empty body and no media type, unlike the GET used
        // for the others.
        RequestBody body = RequestBody.create(null, new byte[0]);
        Request request = new Request.Builder()
                .url(player_link)
                .post(body)
                .addHeader("cache-control", "no-cache")
                .build();

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body().string();
            } else {
                response.close();
                error_name = "err_get_from_fembed_2";
                error_content = "Request Not Successful";
                Log.e(error_name, error_content);
            }
        } catch (IOException e) {
            error_name = "err_get_from_fembed_1";
            error_content = e.getMessage();
            Log.e(error_name, error_content);
        }

        is_Error = true;
        return "";
    }


    /**
     * Same GET pattern as the other hosts, with vidoza error names.
     */
    public String get_from_vidoza() {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(player_link)
                .get()
                .addHeader("cache-control", "no-cache")
                .build();

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body().string();
            } else {
                response.close();
                error_name = "err_get_from_vidoza_2";
                error_content = "Request Not Successful";
                Log.e(error_name, error_content);
            }
        } catch (IOException e) {
            error_name = "err_get_from_vidoza_1";
            error_content = e.getMessage();
            Log.e(error_name, error_content);
        }

        is_Error = true;
        return "";
    }

    /**
     * Posts player_id, player_link and return_content as a multipart form to the address in
     * R.string.direct_links_url. The reply's "status" field picks how VideoLinks is filled: "ok"
     * gives a list of qualities, "dood" gives one address built by a second request, and anything
     * else is an error.
     */
    public void get_actual_links() {
        OkHttpClient client = new OkHttpClient();

        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("player_id", player_id)
                .addFormDataPart("player_link", player_link)
                .addFormDataPart("return_content", return_content)
                .build();
        Request request = new Request.Builder()
                .url(_context.getString(R.string.direct_links_url))
                .post(body)
                .addHeader("cache-control", "no-cache")
                .build();

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String res = response.body().string();
                try {
                    JSONObject jObj = new JSONObject(res);
                    String status = jObj.getString("status");
                    if (status.equals("ok")) {
                        // The "data" field holds JSON text rather than a nested object, so it is
                        // parsed a second time.
                        String dataString = jObj.getString("data");
                        JSONObject data = new JSONObject(dataString);
                        JSONArray videos = data.getJSONArray("videos");
                        // Sizing the array to the reply makes VideoLinks.length equal the number
                        // of videos, which playDialog uses to choose between playing directly and
                        // showing the picker.
                        VideoLinks = new String[videos.length()][2];
                        for (int j = 0; j < videos.length(); j++) {
                            JSONObject vid = videos.getJSONObject(j);
                            String quality = vid.getString("quality");
                            String url = vid.getString("url");
                            VideoLinks[j][0] = quality;
                            VideoLinks[j][1] = url;
                        }
                    } else if (status.equals("dood")) {
                        // For "dood" the data gives a url, a referrer and a suffix. If the second
                        // request returns A and the suffix is B, the stored address is A followed
                        // by B.
                        String dataString = jObj.getString("data");
                        JSONObject vid = new JSONObject(dataString);
                        String suffix = vid.getString("suffix");
                        String url = vid.getString("url");
                        String referrer = vid.getString("referrer");
                        VideoLinks = new String[1][2];
                        // A single row labelled 720p makes playDialog take its one-link path and
                        // play it at once.
                        VideoLinks[0][0] = "720p";
                        VideoLinks[0][1] = get_from_doodstream_2(url, referrer) + suffix;
                    } else{
                        is_Error = true;
                        error_name = "err_get_from_php_server_4";
                        error_content = "Video Code Invalid";
                        Log.e(error_name, error_content);
                    }
                } catch (JSONException e) {
                    is_Error = true;
                    error_name = "err_get_from_php_server_3";
                    error_content = e.getMessage();
                    Log.e(error_name, error_content);
                }
            } else {
                response.close();
                is_Error = true;
                error_name = "err_get_from_php_server_2";
                error_content = "Request Not Successful";
                Log.e(error_name, error_content);
            }
        } catch (IOException e) {
            is_Error = true;
            error_name = "err_get_from_php_server_1";
            error_content = e.getMessage();
            Log.e(error_name, error_content);
        }
    }

    /**
     * Closes the loading dialog
     */
    public void closeLoading() {
        // Dismisses the dialog passed as the third execute argument; it is called from
        // onPostExecute, so it runs on the UI thread.
        loadingDialog.dismiss();
    }

    /**
     * Display the play dialog
     */
    public void playDialog() {
        // Builds a full-screen, transparent, bottom-aligned dialog holding four quality buttons
        // and a cancel button. Each quality button calls showPlayer with its own label.
        final Dialog playDialog = new Dialog(_context, R.style.Theme_Dialog);
        playDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playDialog.setCancelable(true);
        playDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Window window = playDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        playDialog.getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
        playDialog.setContentView(R.layout.dialog_play);
        q_1080p = playDialog.findViewById(R.id.q_1080p);
        q_1080p.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showPlayer("1080p");
            }
        });
        q_720p = playDialog.findViewById(R.id.q_720p);
        q_720p.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showPlayer("720p");
            }
        });
        q_480p = playDialog.findViewById(R.id.q_480p);
        q_480p.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showPlayer("480p");
            }
        });
        q_360p = playDialog.findViewById(R.id.q_360p);
        q_360p.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showPlayer("360p");
            }
        });
        button_cancel = playDialog.findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                playDialog.dismiss();
            }
        });
        // Back dismisses the dialog, but returning true consumes every key event, not only Back.
        playDialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    playDialog.dismiss();
                }
                return true;
            }
        });

        // With exactly one link, the player starts at once and the picker dialog is never shown,
        // as for a "dood" reply.
        if (VideoLinks.length == 1) {
            showPlayer(VideoLinks[0][0]);
        } else {
            // Shows the button for each label found in the reply; a label outside the four known
            // ones is skipped.
            for (int i = 0; i < VideoLinks.length; i++) {
                String quality = VideoLinks[i][0];
                if (quality.equals("1080p")) {
                    q_1080p.setVisibility(View.VISIBLE);
                } else if (quality.equals("720p")) {
                    q_720p.setVisibility(View.VISIBLE);
                } else if (quality.equals("480p")) {
                    q_480p.setVisibility(View.VISIBLE);
                } else if (quality.equals("360p")) {
                    q_360p.setVisibility(View.VISIBLE);
                }
                // Runs on every pass with the same count, so each pass applies identical layout
                // parameters.
                set_spacing(VideoLinks.length);
            }
            playDialog.show();
        }
    }

    /**
     * Starts the player activity
     */
    public void showPlayer(String quality) {
        // The lookup scans all rows, so if a label appears twice the last match wins. A label with
        // no match or an empty address logs, shows an "Error" toast and returns without opening
        // the player.
        String videoURL = "";
        // The "Error" label skips the lookup and opens the player with an empty address, so it can
        // show the stored error details.
        if (!quality.equals("Error")) {
            for (int i = 0; i < VideoLinks.length; i++) {
                if (VideoLinks[i][0].equals(quality)) {
                    videoURL = VideoLinks[i][1];
                }
            }
            if (videoURL == null || videoURL.isEmpty()) {
                Log.e("err_QUALITY", "Invalid Quality");
                quality = "Error";
                Toast.makeText(_context, quality, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The error flag and texts are always sent, so the player can tell a failed resolve from a
        // real address.
        Intent intent = new Intent(_context, PlayerActivity.class);
        intent.putExtra("videoURL", videoURL);
        intent.putExtra("referer", referer);
        intent.putExtra("episode_name", episode_name);
        intent.putExtra("is_Error", is_Error);
        intent.putExtra("error_name", error_name);
        intent.putExtra("error_content", error_content);
        _context.startActivity(intent);
    }

    /**
     * Picks a weight and a height from the link count: 1 gives weight 1.0 and height 150, 2 gives
     * 0.5 and 140, 3 gives one third and 100, and any other count gives 0.25 and 100. For example,
     * 3 links put three buttons of weight about 0.333 each across the row.
     */
    public void set_spacing(int LinksLenght) {
        float DefaultSpacing = 0.25f;
        int btnHeight = 100;

        if (LinksLenght == 1) {
            DefaultSpacing = 1.00f;
            btnHeight = 150;
        } else if (LinksLenght == 2) {
            DefaultSpacing = 0.50f;
            btnHeight = 140;
        } else if (LinksLenght == 3) {
            DefaultSpacing = 0.33333334f;
        }

        // A width of 0 with a weight makes the row's width split by weight. The same params
        // instance is shared by all four buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, btnHeight, DefaultSpacing);
        q_1080p.setLayoutParams(lp);
        q_720p.setLayoutParams(lp);
        q_480p.setLayoutParams(lp);
        q_360p.setLayoutParams(lp);
    }
}
