/*
 * Starts SwadRT playback of androidapp.swad, optionally gated by a CloudRT license keyed
 * "HtmlApp". With licenseEnabled true, onCreate sets the license up on first run and onStartClick
 * plays only when the status is ACTIVATED. With timerEnabled also true, a Timer rechecks the
 * license on its own thread and posts each check to the main thread through handler. A failing
 * check first shows a toast and sets expiryWarned, and the next failure stops the timer and closes
 * the player. With licenseEnabled false, as initialised here, playback starts without any license
 * or timer work.
 */
package com.dorvalix.htmlapp;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dorvalix.cloudrt.CloudRT;
import com.dorvalix.swadrt.SwadRT;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    SwadRT swadPlayer = null;
    /**
     * cloudLicense is only created in onCreate when this is true, and the other license calls are
     * only reached when it is true.
     */
    Boolean licenseEnabled = false;
    CloudRT cloudLicense;
    /**
     * Set in onStartClick and read by the timer's check; a timer only starts after onStartClick
     * has set activated, so context is set by then.
     */
    Context context;
    Timer timer;
    TimerTask timerTask;
    /**
     * Created with the activity on the main thread, so posted checks run there rather than on the
     * Timer's thread.
     */
    final Handler handler = new Handler();
    /**
     * When true, the periodic license recheck runs while the app is activated.
     */
    Boolean timerEnabled = false;
    /**
     * Set when onStartClick finds the license ACTIVATED, and cleared when a second failed check
     * closes the player.
     */
    Boolean activated = false;
    /**
     * Set by the first failed recheck, so that the next failure closes the player instead of
     * warning again.
     */
    Boolean expiryWarned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        swadPlayer = new SwadRT();

        if (licenseEnabled) {
            cloudLicense = new CloudRT();
            // The status is NOSETUP only until setup has run, so setup and the first validate
            // happen only then.
            if (cloudLicense.status(this, "HtmlApp").equals("NOSETUP")) {
                String appCode = "http://www.license-host.example/cloudlicense.php||1||None|10|DAY|3|0|";
                cloudLicense.setup(this, "HtmlApp", appCode);
                cloudLicense.validate(this, "HtmlApp");
            }
        }

        // A recreated activity, for example after rotation, receives a saved state and does not
        // start playback again.
        if (savedInstanceState == null) {
            onStartClick(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, 1, 1, "Quit App");
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to an activated app that has not been warned starts a fresh recheck timer;
        // after a warning, or without activation, any running timer is stopped.
        if (timerEnabled) {
            if (activated && ! expiryWarned)
                startTimer();
            else
                stopTimerTask();
        }
    }

    /**
     * Starts the license recheck: first run after 9 seconds, then once every 60 seconds. Calling
     * it twice without stopTimerTask leaves the earlier timer running.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 9000ms the TimerTask will run every 60000ms
        timer.schedule(timerTask, 9000, 60000);
    }

    /**
     * @function: stops the timer.
     */
    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            // Cancelling drops all scheduled runs, and nulling the field makes further calls do
            // nothing.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * @funcation: Initialize the TimerTask's job.
     */
    public void initializeTimerTask() {
        // A new TimerTask is built for each start because a TimerTask cannot be scheduled again
        // once it has been scheduled or cancelled.
        timerTask = new TimerTask() {
            @Override
            public void run() {

                //use a handler to check the license on the main thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cloudLicense.validate(context, "HtmlApp");
                        String licenseStatus = cloudLicense.status(context, "HtmlApp");
                        // Example: if the checks at 9 s and 69 s both fail, the first shows the
                        // status text as a toast and the second stops the timer and closes the
                        // player.
                        if (! licenseStatus.equals("ACTIVATED")) {
                            if (expiryWarned) {
                                expiryWarned = false;
                                activated = false;
                                stopTimerTask();
                                swadPlayer.close(context, true);
                            }
                            else {
                                expiryWarned = true;
                                Toast.makeText(context, licenseStatus, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == 1) {
            // finishAffinity exists from Jelly Bean (API 16); older versions finish this activity
            // and end the process instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                finish();
                System.exit(0);
            }
            else
                finishAffinity();
        }

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onLicenseClick(View v) {
        if (licenseEnabled) {
            cloudLicense.validateFeaturesRefresh(this, "HtmlApp");
            cloudLicense.options(this, "HtmlApp", "requestnumber,status,activate,release,restore");
        }
        else {
            // No license required
            Toast.makeText(this, "No activation required.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Also called from onCreate with a null view, so it must not use v.
     */
    public void onStartClick(View v){
        context = this;
        if (licenseEnabled) {
            if (cloudLicense.status(this, "HtmlApp").equals("ACTIVATED")) {
                activated = true;
                expiryWarned = false;
                if (timerEnabled)
                    startTimer();
                swadPlayer.play(this, "androidapp.swad", true, false);
            }
            else {
                Toast.makeText(this, "Click License to activate.", Toast.LENGTH_LONG).show();
            }
        }
        else {
            // No license check required.
            swadPlayer.play(this, "androidapp.swad", true, false);
        }
    }

}
