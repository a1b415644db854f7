/*
 * Shows a document in an HTML5WebView, and the "documenttype" extra decides how. A "pdfs" document
 * loads the "data" address as given and does not follow links. Other types load "data" as a file
 * in the app-private directory named by swadRT.dirName. For "epub", loadEpub parses the contents
 * page into chapterEntries, and every page start runs updateChapterFromUrl, which sets the current
 * chapter and the chapter menu items. From Honeycomb the menu is built once and invalidated; below
 * that it is rebuilt each time it opens, and lifecycle calls are passed on to the web view.
 */
package com.dorvalix.swadrt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

public class EpubView extends Activity {

    HTML5WebView webView;
    SwadRT swadRT;
    String dataFile;
    String contentsUrl;
    String documentType;

    /**
     * Slots 1 to chapterCount hold "relativeUrl,title" and slot 0 is unused, so a chapterIndex of
     * 0 means the current page matches no chapter.
     */
    String[] chapterEntries = new String[1000];
    /**
     * Directory of the contents URL, prefixed to each stored relative chapter URL.
     */
    String basePath;
    String title;
    int chapterIndex;
    int chapterCount;
    /**
     * Both flags are set by updateChapterFromUrl and read when the menu is built.
     */
    Boolean hasPreviousChapter = false;
    Boolean hasNextChapter = false;

    /**
     * Returns false for every URL, so the web view loads each one itself.
     */
    private class UrlLoadingClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view,
                                  final String url,
                                  Bitmap favicon) {
            // Runs on every page start, including back, forward and followed links, so the chapter
            // state tracks whatever page is showing.
            if (documentType.equals("epub"))
                updateChapterFromUrl(url);
        }

        // Returning true means the web view does not load the link, so a pdf page stays as loaded;
        // returning false lets other types follow links.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Handle all url loading for pdfs and leave other to default handler.
            if (documentType.equals("pdfs"))
                return true;
            else
                return false;
        }

        //All APIs from API 1+
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        //All APIs from API 1+
        @Override
        public void onReceivedError(WebView view,
                                    int errorCode,
                                    String description,
                                    String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new HTML5WebView(this);

        Intent intent = getIntent();
        // swadRT arrives serialized in the "swadrt" extra and supplies dirName, showToasts and the
        // Pos and copy string helpers.
        this.swadRT = (SwadRT) intent.getSerializableExtra("swadrt");
        this.dataFile = intent.getStringExtra("data");
        this.documentType = intent.getStringExtra("documenttype");
        this.title = intent.getStringExtra("title");

        setContentView(SwadRT.getResourceId(SwadRT.appContext.getPackageName(),"layout","epubview"));

        if (this.title.length() > 0)
            setTitle(this.title);

        WebSettings webSettings = webView.getSettings();
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        String url;
        webView.setWebViewClient(new UrlLoadingClient());

        // Check for pdf files
        if (this.documentType.equals("pdfs"))
            url = this.dataFile;
        else {
            // File from internal storage.
            File file = new File(SwadRT.appContext.getDir(this.swadRT.dirName, Context.MODE_PRIVATE), this.dataFile);
            url = "file://" + file.getAbsolutePath();
        }
        // Set before any load, so onPageStarted also sees the first page.
        webView.setWebViewClient(webViewClient);

        // After recreation the saved WebView state is restored, and an epub reads its chapters
        // again without leaving the restored page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            if (this.documentType.equals("epub"))
                loadEpub(this.dataFile, url);
        } else {
            // Check for epub file
            if (this.documentType.equals("epub"))
                loadEpub(this.dataFile, url);
            else
                webView.loadUrl(url);

        }
        setContentView(webView.getLayout());

        // Called directly so that a "close" extra of "1" on the starting intent also shows the
        // toast and finishes the activity.
        this.onNewIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String s = intent.getStringExtra("close");

        if (s != null && s.equals("1")) {
            Toast.makeText(this, "No License", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    private void addMenuItems(Menu menu) {
        // Back and forward (ids 1 and 2) exist for every type except pdfs; from Honeycomb they sit
        // in the action bar as < and >.
        if (! this.documentType.equals("pdfs")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                menu.add(Menu.NONE, 1, 1, "Previous");
                menu.add(Menu.NONE, 2, 2, "Next");
            } else {
                menu.add(Menu.NONE, 1, 1, "<")
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(Menu.NONE, 2, 2, ">")
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        // Chapter items appear only for epub, and Previous or Next Chapter only when
        // updateChapterFromUrl found a neighbouring chapter.
        if (this.documentType.equals("epub")) {
            if (hasPreviousChapter)
            menu.add(Menu.NONE, 3, 3, "Previous Chapter");
            menu.add(Menu.NONE, 4, 4, "Contents");
            if (hasNextChapter)
            menu.add(Menu.NONE, 5, 5, "Next Chapter");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            menu.add(Menu.NONE, 6, 6, "Exit");
        else
            menu.add(Menu.NONE, 6, 6, "Exit")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * The ids match addMenuItems, and an unknown id returns false, leaving the item unhandled.
     */
    private boolean handleMenuItem(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 1:
                webView.goBack();
                break;
            case 2:
                webView.goForward();
                break;
            case 3:
                previousChapter();
                break;
            case 4:
                // contentsUrl is set only by loadEpub, and item 4 exists only for epub.
                webView.loadUrl(contentsUrl);
                if (this.swadRT.showToasts)
                    Toast.makeText(this, "Contents", Toast.LENGTH_SHORT).show();
                break;
            case 5:
                nextChapter();
                break;
            case 6:
                finish();
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * Goes to chapterIndex + 1 and loads it; the resulting page start then recomputes chapterIndex
     * from the URL. The item is offered only when hasNextChapter is true.
     */
    void nextChapter() {
        chapterIndex++;
        int index = chapterIndex;

        // As used here, Pos gives a 1-based position and copy takes a 1-based start and a length,
        // so the text before the first comma is the URL and the rest is the title.
        int p = this.swadRT.Pos(",", chapterEntries[index]);
        String url = this.basePath + this.swadRT.copy(chapterEntries[index], 1, p - 1);
        String title = this.swadRT.copy(chapterEntries[index], p + 1, chapterEntries[index].length() - p);
        webView.loadUrl(url);
        if (this.swadRT.showToasts)
            Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
    }

    void updateChapterFromUrl(String url) {
        // Drops any "#fragment" so that in-page anchors still match their chapter; for example
        // ".../c2.htm#s1" is compared as ".../c2.htm".
        int p = this.swadRT.Pos("#", url);
        if (p > 0)
            url = this.swadRT.copy(url, 1, p - 1);
        String title = "";
        int index = 0;
        boolean found = false;

        int i = 1; // Chapter entries are stored from index 1
        // Stops at the first match, so title ends up as the matched chapter's title; index stays 0
        // when nothing matches.
        while (i <= chapterCount && ! found) {
            String s = this.basePath + this.chapterEntries[i];

            p = this.swadRT.Pos(",", s);
            String chapterUrl = this.swadRT.copy(s, 1, p - 1);
            title = this.swadRT.copy(s, p + 1, s.length() - p);

            // Check for match
            if (chapterUrl.equals(url)) {
                index = i;
                found = true;
            }

            i++;
        }
        chapterIndex = index;
        // Example: with 3 chapters, a match at 2 offers both Previous and Next Chapter, 1 offers
        // only Next, 3 only Previous, and an unmatched page (index 0) only Next.
        hasPreviousChapter = (index > 1);
        hasNextChapter = (index < chapterCount);

        if (this.swadRT.showToasts) {
            // Check for chapter title
            if (index > 0 && ! title.equals(""))
                Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
        }

        // Rebuilds the action-bar menu with the new flags; below Honeycomb, onPrepareOptionsMenu
        // rebuilds it each time it opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            invalidateOptionsMenu();
    }

    /**
     * Reads the contents page from the swad data and collects each HREF="url">title</ pair. Dots
     * at the start of a title are removed, and the first chapter is loaded, or the contents page
     * if none is found, unless the web view holds a restored page.
     */
    void loadEpub(String epubFile, String url) {

        // Reset so that a reload, such as after recreation, rebuilds the list from slot 1.
        chapterCount = 0;
        chapterIndex = 0;
        this.contentsUrl = url;

        // Get base path
        basePath = this.swadRT.ExtractFilePath(url);

        // Load epub file
        String chapterList = this.swadRT.dataReadFromSwad(epubFile);

        int p = this.swadRT.Pos("HREF=\"", chapterList);
        while (p > 0) {

            // Example: for <a HREF="c1.htm">..Intro</a>, entry starts at c1.htm, 6 characters past
            // the match. The URL runs to the closing quote and bracket, the title runs to "</",
            // and stripping leading dots gives "c1.htm,Intro".
            String entry = this.swadRT.copy(chapterList, p + 6, chapterList.length() - p - 5);

            int p2 = this.swadRT.Pos("\">", entry);
            chapterCount++;
            chapterEntries[chapterCount] = this.swadRT.copy(entry, 1, p2 - 1) + ",";
            // Scanning goes on after the closing quote and bracket, so the next HREF is searched
            // for in the remaining text only.
            chapterList = this.swadRT.copy(entry, p2 + 2, entry.length() - p2 - 1);
            p2 = this.swadRT.Pos("</", chapterList);
            String title = this.swadRT.copy(chapterList, 1, p2 - 1);

            while (title.length() > 0 && this.swadRT.copy(title, 1, 1).equals("."))
                title = this.swadRT.copy(title, 2, title.length() - 1);

            chapterEntries[chapterCount] += title;

            p = this.swadRT.Pos("HREF=\"", chapterList);
        }

        // When at least one entry was found, the first chapter is opened instead of the contents
        // page.
        if (chapterCount > 0) {
            p = this.swadRT.Pos(",", chapterEntries[1]);
            url = this.basePath + this.swadRT.copy(chapterEntries[1], 1, p - 1);
        }
        // A non-empty history means restoreState brought back a page, which is kept instead of
        // loading a new one.
        if (webView.copyBackForwardList().getSize() == 0)
            webView.loadUrl(url);

    }

    /**
     * Works like nextChapter in the other direction, and is offered only when hasPreviousChapter
     * is true, which needs chapterIndex above 1.
     */
    void previousChapter() {
        chapterIndex--;
        int index = chapterIndex;

        int p = this.swadRT.Pos(",", chapterEntries[index]);
        String url = this.basePath + this.swadRT.copy(chapterEntries[index], 1, p - 1);
        String title = this.swadRT.copy(chapterEntries[index], p + 1, chapterEntries[index].length() - p);
        webView.loadUrl(url);
        if (this.swadRT.showToasts)
            Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // From Honeycomb the menu is built once here and refreshed through invalidateOptionsMenu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            addMenuItems(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the web view reports a custom view, back hides it; only otherwise does back get
            // the default handling.
            if (webView.inCustomView()) {
                webView.hideCustomView();
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The web view is paused with the activity and resumed in onResume.
        webView.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            menu.clear();
            addMenuItems(menu);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which keeps the page across recreation.
        webView.saveState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any page still loading once the activity is no longer visible.
        webView.stopLoading();
    }

}
