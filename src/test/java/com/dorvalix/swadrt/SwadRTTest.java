/*
 * Robolectric tests of SwadRT.play against bundles in the test assets. Each play extracts a bundle
 * into the directory named after it without ".swad" and starts the screen that suits it: EpubView
 * for pages, chapters and documents, DocumentListActivity for a list, VideoActivity for a video.
 * play checks which screen was asked for and builds it from that intent. The tests then drive menu
 * item ids, the web view client's callbacks and SwadRT.close.
 */
package com.dorvalix.swadrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorvalix.htmlapp.MainActivity;
import com.dorvalix.htmlapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SwadRTTest {
    /**
     * Launched anew before each test. Its own launch intent is drained so that the first intent
     * popped in a test comes from play.
     */
    MainActivity main;
    SwadRT player = new SwadRT();

    @Before
    public void launchApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        nextStarted();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Plays a test bundle from the assets and opens the screen it asks for, as Android would. */
    <T extends Activity> ActivityController<T> play(String bundle, Class<T> screen) {
        // Plays the bundle with the two flags that every test here uses.
        player.play(main, bundle, true, false);
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The controller is returned, not only the activity, so tests can recreate it or deliver a
        // new intent.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static WebView webView(Activity viewer) {
        // The web view is the first child of main_content, where HTML5WebView places itself.
        return (WebView) ((ViewGroup) viewer.findViewById(R.id.main_content)).getChildAt(0);
    }

    static String loaded(Activity viewer) {
        return shadowOf(webView(viewer)).getLastLoadedUrl();
    }

    static boolean hasItem(Activity viewer, String title) {
        // A fresh menu is filled on every call, so the result reflects the viewer's state after
        // its latest onPageStarted.
        RoboMenu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(title))
                return true;
        return false;
    }

    @Test
    public void htmlBundleOpensItsPageInEpubView() throws Exception {
        EpubView viewer = play("site.swad", EpubView.class).get();
        File dir = main.getDir("site", 0);
        // site.swad extracts under getDir("site"). Its pages sit in HTML/, and nested paths such
        // as HTML/css/site.css keep their folders.
        assertEquals("file://" + new File(dir, "HTML/index.html").getAbsolutePath(), loaded(viewer));
        assertEquals("p {}", new String(Files.readAllBytes(new File(dir, "HTML/css/site.css").toPath())));
        assertEquals("site", viewer.getTitle().toString());

        // The browser's history: the page, then a link followed from it.
        shadowOf(webView(viewer)).pushEntryToHistory(loaded(viewer));
        shadowOf(webView(viewer)).pushEntryToHistory("file:///followed.html");
        viewer.onOptionsItemSelected(new RoboMenuItem(1));
        viewer.onOptionsItemSelected(new RoboMenuItem(2));
        // Menu items 1 and 2 each call goBack and goForward exactly once.
        assertEquals(1, shadowOf(webView(viewer)).getGoBackInvocations());
        assertEquals(1, shadowOf(webView(viewer)).getGoForwardInvocations());
        // Before API 11 the menu is filled each time it opens.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        RoboMenu menu = new RoboMenu(viewer);
        viewer.onPrepareOptionsMenu(menu);
        viewer.onPrepareOptionsMenu(menu);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        assertEquals(3, menu.size());

        // Menu item 6 finishes the viewer.
        viewer.onOptionsItemSelected(new RoboMenuItem(6));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void namesThatWouldLeaveTheDirectoryAreSkipped() {
        play("site.swad", EpubView.class);
        play("book.swad", EpubView.class);
        File data = main.getDir("site", 0).getParentFile();
        // None of the files these two bundles name outside their own directories appears in the
        // shared data directory. Ordinary entries such as ch2.html are still extracted.
        assertFalse(new File(data, "escaped.txt").exists());
        assertFalse(new File(data, "escaped.html").exists());
        assertFalse(new File(data, "evil.txt").exists());
        assertTrue(new File(main.getDir("book", 0), "ch2.html").exists());
    }

    @Test
    public void epubWalksItsChapters() {
        ActivityController<EpubView> controller = play("book.swad", EpubView.class);
        EpubView viewer = controller.get();
        String base = "file://" + main.getDir("book", 0).getAbsolutePath() + "/";
        // An epub bundle opens at its first chapter, ch1.html.
        assertEquals(base + "ch1.html", loaded(viewer));
        // The browser reports each page it starts.
        shadowOf(webView(viewer)).getWebViewClient().onPageStarted(webView(viewer), base + "ch1.html", null);
        // Starting a chapter page toasts that chapter's title. On the first chapter only Next
        // Chapter is offered.
        assertEquals("Chapter One", ShadowToast.getTextOfLatestToast());
        assertFalse(hasItem(viewer, "Previous Chapter"));
        assertTrue(hasItem(viewer, "Next Chapter"));

        // Menu item 5 loads the next chapter and toasts its title.
        viewer.onOptionsItemSelected(new RoboMenuItem(5));
        assertEquals(base + "ch2.html", loaded(viewer));
        assertEquals("Chapter Two", ShadowToast.getTextOfLatestToast());
        // A "#top" fragment still counts as ch2. Being the last chapter, it offers Previous
        // Chapter but not Next Chapter.
        shadowOf(webView(viewer)).getWebViewClient().onPageStarted(webView(viewer), base + "ch2.html#top", null);
        assertTrue(hasItem(viewer, "Previous Chapter"));
        assertFalse(hasItem(viewer, "Next Chapter"));

        // Item 3 goes back one chapter, and item 4 opens SafeWebAppMain.html in the book
        // directory.
        viewer.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals(base + "ch1.html", loaded(viewer));
        viewer.onOptionsItemSelected(new RoboMenuItem(4));
        assertEquals(base + "SafeWebAppMain.html", loaded(viewer));
        // Entries in subfolders such as images/cover.txt are extracted as well.
        assertTrue(new File(main.getDir("book", 0), "images/cover.txt").exists());

        // Rotation recreates the viewer on the page the browser had open, chapters included.
        shadowOf(webView(viewer)).pushEntryToHistory(base + "ch2.html");
        // Recreating reopens the last page in the browser's history, ch2.html, and chapter
        // navigation still works afterwards.
        viewer = controller.recreate().get();
        assertEquals(base + "ch2.html", loaded(viewer));
        shadowOf(webView(viewer)).getWebViewClient().onPageStarted(webView(viewer), base + "ch2.html", null);
        assertTrue(hasItem(viewer, "Previous Chapter"));
        viewer.onOptionsItemSelected(new RoboMenuItem(4));
        assertEquals(base + "SafeWebAppMain.html", loaded(viewer));
    }

    @Test
    public void oneDocumentOpensInTheViewerWithoutFollowingLinks() {
        EpubView viewer = play("guide.swad", EpubView.class).get();
        // A document is shown through the Google Docs viewer, with its address passed in the url
        // parameter and embedded=true.
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://example.com/guide.pdf", loaded(viewer));
        assertEquals("guide", viewer.getTitle().toString());
        // Returning true keeps the web view from following links away from the document.
        assertTrue(shadowOf(webView(viewer)).getWebViewClient().shouldOverrideUrlLoading(webView(viewer), "http://example.com/"));

        // A document file that holds only the address opens that address.
        EpubView note = play("note.swad", EpubView.class).get();
        // note.swad holds only an address, and that address is wrapped in the same viewer URL.
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://example.com/note.pdf", loaded(note));
    }

    @Test
    public void documentListOpensARowAndExits() {
        DocumentListActivity list = play("library.swad", DocumentListActivity.class).get();
        ListView rows = list.getListView();
        // Four rows, the last of which is "Exit".
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("Second", rows.getAdapter().getItem(1));
        assertEquals("Exit", rows.getAdapter().getItem(3));

        // Clicking row 1 opens its document in EpubView, with the row's text as the viewer's
        // title.
        rows.performItemClick(null, 1, 1);
        Intent intent = nextStarted();
        EpubView viewer = Robolectric.buildActivity(EpubView.class, intent).setup().get();
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://example.com/b.pdf", loaded(viewer));
        assertEquals("Second", viewer.getTitle().toString());

        // The Exit row, position 3, finishes the list.
        rows.performItemClick(null, 3, 3);
        assertTrue(list.isFinishing());
    }

    @Test
    public void videoPlaysWhenPreparedAndKeepsItsPlaceWhenRecreated() {
        ActivityController<VideoActivity> controller = play("movie.swad", VideoActivity.class);
        VideoView video = (VideoView) controller.get().findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        // The video is movie.mp4 from the bundle's extracted directory.
        assertEquals(new File(main.getDir("movie", 0), "movie.mp4").getAbsolutePath(), shadow.getVideoURIString());
        // The media controller is read from VideoView's private mMediaController field.
        assertTrue(ReflectionHelpers.getField(video, "mMediaController") instanceof MediaController);
        Dialog loading = ShadowDialog.getLatestDialog();
        // A loading dialog shows until the video reports it is prepared. Then the dialog closes
        // and playback starts.
        assertTrue(loading.isShowing());
        shadow.getOnPreparedListener().onPrepared(null);
        assertFalse(loading.isShowing());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        video.seekTo(4000);
        // A video at 4000 ms is recreated. The restored view seeks back to 4000 ms and stays
        // paused instead of playing.
        controller.recreate();
        VideoView restored = (VideoView) controller.get().findViewById(R.id.video_view);
        shadowOf(restored).getOnPreparedListener().onPrepared(null);
        assertEquals(4000, restored.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(restored).getCurrentVideoState());

        // Menu item 1 finishes the video screen.
        controller.get().onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(controller.get().isFinishing());

        // A video that can't be played ends the wait too.
        VideoActivity broken = play("movie.swad", VideoActivity.class).get();
        // The error callback closes the loading dialog, just as onPrepared does.
        shadowOf((VideoView) broken.findViewById(R.id.video_view)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closeEndsTheOpenViewer() {
        ActivityController<EpubView> page = play("site.swad", EpubView.class);
        // close starts an intent for the open viewer. Delivering it through newIntent shows "No
        // License" and finishes the page.
        player.close(main, true);
        page.newIntent(nextStarted());
        assertEquals("No License", ShadowToast.getTextOfLatestToast());
        assertTrue(page.get().isFinishing());

        ActivityController<VideoActivity> video = play("movie.swad", VideoActivity.class);
        player.close(main, true);
        Intent close = nextStarted();
        // For a playing video, the close intent targets VideoActivity, which finishes when it
        // receives the intent.
        assertEquals(VideoActivity.class.getName(), close.getComponent().getClassName());
        video.newIntent(close);
        assertTrue(video.get().isFinishing());
    }

    @Test
    public void closeEndsTheOpenDocument() {
        ActivityController<EpubView> document = play("guide.swad", EpubView.class);
        player.close(main, true);
        Intent close = nextStarted();
        // A document opened through EpubView is closed by an intent to EpubView in the same way as
        // a page.
        assertEquals(EpubView.class.getName(), close.getComponent().getClassName());
        document.newIntent(close);
        assertEquals("No License", ShadowToast.getTextOfLatestToast());
        assertTrue(document.get().isFinishing());
    }

    @Test
    public void missingBundleOpensNothing() {
        player.play(main, "absent.swad", true, false);
        // A missing asset shows its own toast followed by "Out Of RAM", and no screen is started.
        assertTrue(ShadowToast.showedToast("Missing Asset: absent.swad"));
        assertEquals("Out Of RAM", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }
}
