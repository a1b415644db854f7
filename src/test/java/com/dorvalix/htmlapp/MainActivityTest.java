/*
 * Robolectric tests of MainActivity from launch onward: the buttons it shows, the EpubView it
 * opens on its bundled page, replay through Start, the quit menu item and the License button. The
 * last test turns licensing on. The host in the setup string is reached through JVM proxy
 * properties that point at a LicenseServer stub, and those properties are cleared afterwards so
 * that no other test is routed through the stub.
 */
package com.dorvalix.htmlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorvalix.cloudrt.ActivationActivity;
import com.dorvalix.cloudrt.OptionsActivity;
import com.dorvalix.swadrt.EpubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Intent nextStarted() {
        // Removes and returns the next started intent, or null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launchShowsButtonsAndOpensTheBundledPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnLicense).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnStart).getVisibility());

        // The launch alone starts EpubView, with no click needed.
        Intent intent = nextStarted();
        assertEquals(EpubView.class.getName(), intent.getComponent().getClassName());
        EpubView viewer = Robolectric.buildActivity(EpubView.class, intent).setup().get();
        // The web view is the first child of main_content, where HTML5WebView places itself.
        WebView web = (WebView) ((ViewGroup) viewer.findViewById(R.id.main_content)).getChildAt(0);
        File page = new File(main.getDir("androidapp", 0), "HTML/index.html");
        assertEquals("file://" + page.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        // getDir("androidapp") is created as app_androidapp under the app's data directory. The
        // page is extracted into its HTML folder.
        assertTrue(page.getAbsolutePath().endsWith("app_androidapp/HTML/index.html"));
        assertTrue(new String(Files.readAllBytes(page.toPath())).contains("androidapp.swad"));
        assertEquals("androidapp", viewer.getTitle().toString());
    }

    @Test
    public void startPlaysAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the intent from the launch so that the next one popped is the one caused by the
        // Start click.
        nextStarted();
        main.findViewById(R.id.btnStart).performClick();
        assertEquals(EpubView.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void licenseWithLicensingOffNeedsNoActivation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnLicense).performClick();
        assertEquals("No activation required.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitAppFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu item id 1 is the quit action, which finishes the activity.
        main.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(main.isFinishing());
    }

    @Test
    public void licensingOnGatesPlaybackBehindActivation() throws Exception {
        // The setup string names a host that is not here: the JVM's proxy points it at the stand-in.
        LicenseServer server = new LicenseServer(0, 0);
        // The proxy settings affect HTTP connections opened after this point. The finally block
        // clears them and stops the stub even if an assertion fails.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            // Requests run inline, while their replies wait on the main looper until idle() is
            // called further down.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "5f3a9c0e21d4b786");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
            // The flag is set on the instance before setup() runs its lifecycle, so onCreate
            // already sees licensing turned on.
            controller.get().licenseEnabled = true;
            MainActivity main = controller.setup().get();
            // With licensing on and no activation, the launch starts ActivationActivity in place
            // of the viewer.
            assertEquals(ActivationActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertEquals("Click License to activate.", ShadowToast.getTextOfLatestToast());

            main.findViewById(R.id.btnStart).performClick();
            // Start is refused with a second toast and nothing is started, so playback stays
            // behind activation.
            assertEquals(2, ShadowToast.shownToastCount());
            assertNull(nextStarted());

            main.findViewById(R.id.btnLicense).performClick();
            // Idling delivers the stub's reply to the validation that License sent, and only then
            // is the options screen started.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(OptionsActivity.class.getName(), nextStarted().getComponent().getClassName());
            // The refreshed validation reached the stand-in, which refused it.
            assertEquals("NOTFOUND", main.cloudLicense.status(main, "HtmlApp"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }
}
