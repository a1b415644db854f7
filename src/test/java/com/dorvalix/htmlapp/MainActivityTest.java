package com.dorvalix.htmlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorvalix.swadrt.EpubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launchShowsButtonsAndOpensTheBundledPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnLicense).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnStart).getVisibility());

        Intent intent = nextStarted();
        assertEquals(EpubView.class.getName(), intent.getComponent().getClassName());
        EpubView viewer = Robolectric.buildActivity(EpubView.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) viewer.findViewById(R.id.main_content)).getChildAt(0);
        File page = new File(main.getDir("androidapp", 0), "HTML/index.html");
        assertEquals("file://" + page.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        assertTrue(page.getAbsolutePath().endsWith("app_androidapp/HTML/index.html"));
        assertTrue(new String(Files.readAllBytes(page.toPath())).contains("androidapp.swad"));
        assertEquals("androidapp", viewer.getTitle().toString());
    }

    @Test
    public void startPlaysAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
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
        main.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(main.isFinishing());
    }
}
