package com.galviria.webviewapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.galviria.webviewapp.player.ThreadWorker;

/**
 * Opened with a player link as its Intent data; ThreadWorker does the rest.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        new ThreadWorker().execute(getIntent().getDataString(), this, loadingDialog);
    }
}
