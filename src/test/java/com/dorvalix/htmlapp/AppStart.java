/*
 * A runnable walk through the app's screens, printed to the console rather than asserted. The
 * app's own MainActivity is built first, then each started intent is popped and its activity built
 * until none are left. show prints the title, the visible view tree and any toasts not yet
 * printed. print walks the tree depth-first and stops at widgets whose content it can report.
 */
package com.dorvalix.htmlapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the host's part. It launches MainActivity as Android would, then starts in turn
 * each activity that the app asks for, printing every screen and toast. Not part of the test run:
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Position in the shown-toast list. It is kept across show calls so that each toast is printed
     * once.
     */
    private int toastsShown = 0;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's own ID, which the licence code reads.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e21d4b786");
        show(Robolectric.buildActivity(MainActivity.class).setup().get());
        Intent next;
        // Each screen built in the loop may start further screens. The loop stops at the first
        // moment when no started intent is waiting.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // The class is loaded from the intent's component name. asSubclass throws if that
            // class is not an Activity.
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            show(Robolectric.buildActivity(screen, next).setup().get());
        }
    }

    private void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
        java.util.List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Prints only the toasts added since the last call. The text is read from the private
        // "text" field of each toast's shadow.
        for (; toastsShown < toasts.size(); toastsShown++)
            System.out.println("   toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
    }

    private void print(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // WebView and ListView are both ViewGroups, so they are tested before the ViewGroup
        // branch. Otherwise their children would be walked instead of the URL or rows being
        // printed. Buttons and EditTexts go through the TextView branch under their own class
        // names.
        if (view instanceof WebView) {
            System.out.println("   web view: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof VideoView) {
            System.out.println("   video: " + shadowOf((VideoView) view).getVideoPath());
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Rows come from the adapter, so every item is printed, including ones not laid out on
            // screen.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                System.out.println("   row: " + list.getAdapter().getItem(i));
        } else if (view instanceof TextView) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
