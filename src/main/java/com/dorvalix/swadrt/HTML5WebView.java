/*
 * A WebView that builds its own host layout at construction and places itself in that layout's
 * main_content frame. It installs a chrome client that swaps the page for a fullscreen view when
 * the browser asks. The fields customView and customViewCallback are set by onShowCustomView and
 * cleared by hideCustomView, and they are shared between the two. inCustomView reads that state.
 * hideCustomView does nothing unless onShowCustomView has run since the last hide, whether the
 * browser calls it through onHideCustomView or app code calls it directly.
 */
package com.dorvalix.swadrt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * WebView shown inside the custom_screen layout: the page sits in main_content, and content that
 * the page asks to show fullscreen (such as a video) covers it in fullscreen_custom_content until
 * hideCustomView ends it. EpubView shows getLayout() as its content.
 */
public class HTML5WebView extends WebView {

    /**
     * Root of the inflated layout and holder of this web view. Callers attach this root to their
     * screen, because the web view already has main_content as its parent and cannot be added
     * anywhere else.
     */
    private FrameLayout layout;
    private FrameLayout customViewContainer;
    /**
     * Non-null only between onShowCustomView and hideCustomView, which makes it the flag that
     * inCustomView reports.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        String packageName = context.getPackageName();
        // The layout and both ids are looked up at runtime from the app's package name, a type and
        // a name. The null parent means the root's layout parameters come from whoever adds
        // getLayout() later.
        layout = (FrameLayout) LayoutInflater.from(context).inflate(
                SwadRT.getResourceId(packageName, "layout", "custom_screen"), null);
        customViewContainer = layout.findViewById(
                SwadRT.getResourceId(packageName, "id", "fullscreen_custom_content"));
        FrameLayout mainContent = layout.findViewById(
                SwadRT.getResourceId(packageName, "id", "main_content"));
        // The web view joins its own layout here, so getLayout() already contains the page when
        // the constructor returns.
        mainContent.addView(this);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The page goes GONE so that only the fullscreen content is drawn while it is
                // shown.
                setVisibility(View.GONE);
                customViewContainer.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                customViewContainer.setVisibility(View.VISIBLE);
                // Both are kept so hideCustomView can later remove this exact view and tell the
                // browser that fullscreen has ended.
                customView = view;
                customViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                // The browser ending fullscreen takes the same path as app code calling
                // hideCustomView.
                hideCustomView();
            }
        });
    }

    public FrameLayout getLayout() {
        return layout;
    }

    public boolean inCustomView() {
        return customView != null;
    }

    public void hideCustomView() {
        // With nothing shown the method returns at once, so a second call, or a call before any
        // fullscreen, changes nothing.
        if (customView == null)
            return;
        customViewContainer.removeView(customView);
        customViewContainer.setVisibility(View.GONE);
        // customView is cleared before the callback runs, so inCustomView already returns false by
        // the time the browser is notified.
        customView = null;
        customViewCallback.onCustomViewHidden();
        setVisibility(View.VISIBLE);
    }
}
