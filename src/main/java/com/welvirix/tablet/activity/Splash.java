package com.welvirix.tablet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;

import com.welvirix.R;
import com.welvirix.model.Startup;

import util.android.util.AndroidUtil;

/**
 * Launch screen. It checks for a network, starts the config fetch and opens MainActivity3 once
 * Startup is loaded.
 */
public class Splash extends Activity {

    /**
     * A static Handler outlives the activity, so loadMain must be removed in onStop to stop a
     * hidden splash from launching the main screen.
     */
    private static final Handler handler = new Handler();

    /**
     * Set once the network check passes and the config fetch starts; only then does onResume
     * schedule loadMain.
     */
    private boolean configRequested;


    private void doInterwebCheck() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                              activeNetwork.isConnectedOrConnecting();
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);


        // With a network, the first readiness check runs after 6.5 s. Without one, the dialog's OK
        // button finishes the activity.
        if (AndroidUtil.isNetworkAvailable(this)) {
            configRequested = true;
            Startup.init(this);
            handler.postDelayed(loadMain, 6500);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("An active internet connection is required in order to use this app.")
                    .setTitle("No Internet");
            // Add the buttons
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate. Removing first keeps only one pending loadMain,
        // and the 6.5 s wait starts over; behind the no-network dialog nothing is scheduled.
        handler.removeCallbacks(loadMain);
        if (configRequested) {
            handler.postDelayed(loadMain, 6500);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        doInterwebCheck();
    }

    public final Runnable loadMain = new Runnable() {
        @Override
        public void run() {
            // Polls once a second with no limit while the screen is visible. It stops only when
            // Startup is set or onStop runs.
            if (Startup.getInstance() == null) {
                // if our statup isn't ready wait a second and check again
                handler.postDelayed(loadMain, 1000);
            } else {
                Intent mainIntent = new Intent(Splash.this, MainActivity3.class);

                Splash.this.startActivity(mainIntent);
                Splash.this.finish();
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        handler.removeCallbacks(loadMain);
    }

}
