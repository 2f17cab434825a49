/*
 * Turns the activity_main layout into one object holding typed references to its views. inflate
 * builds the view tree, adds it to a parent if asked, and passes the root to bind. bind looks up
 * each child by resource id and hands the results to the private constructor, so inflate or bind
 * is the only way to get an instance. Every view except tvBadge and tvHint must be present, or
 * bind throws naming the first missing id in lookup order.
 */
package ru.quasafen.uaitishki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quasafen.uaitishki.R;

/**
 * Instances are immutable once built: every field is final and set once in the constructor, so
 * callers reach the views directly through the public fields.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot; bind casts the passed root to FrameLayout, so a
     * root of any other type fails with ClassCastException before the constructor runs.
     */
    private final FrameLayout rootView;
    public final LinearLayout bottomToolbar;
    public final Button btnBack;
    public final Button btnHome;
    public final Button btnHomeToolbar;
    public final Button btnRefresh;
    public final Button btnRetry;
    public final FrameLayout customViewContainer;
    public final LinearLayout errorGroup;
    public final TextView errorSubtitle;
    public final TextView errorTitle;
    public final LinearLayout loadingOverlay;
    public final TextView loadingTitle;
    public final ImageView logoImage;
    public final LinearLayout offlineBanner;
    public final ProgressBar pageProgress;
    public final SwipeRefreshLayout swipeRefresh;
    /**
     * May be null: bind looks this view up but never checks the result, unlike every view before
     * it.
     */
    public final LinearLayout tvBadge;
    /**
     * Same as tvBadge: looked up without a null check, so callers must test it before use.
     */
    public final TextView tvHint;
    /**
     * Required: a null WebView makes bind throw, even though tvBadge and tvHint just before it are
     * allowed to be missing.
     */
    public final WebView webView;

    /**
     * Only stores references and does no lookups; bind has already guaranteed non-null values for
     * every argument except tvBadge and tvHint.
     */
    private ActivityMainBinding(FrameLayout rootView, LinearLayout bottomToolbar, Button btnBack,
            Button btnHome, Button btnHomeToolbar, Button btnRefresh, Button btnRetry,
            FrameLayout customViewContainer, LinearLayout errorGroup, TextView errorSubtitle,
            TextView errorTitle, LinearLayout loadingOverlay, TextView loadingTitle, ImageView logoImage,
            LinearLayout offlineBanner, ProgressBar pageProgress, SwipeRefreshLayout swipeRefresh,
            LinearLayout tvBadge, TextView tvHint, WebView webView) {
        this.rootView = rootView;
        this.bottomToolbar = bottomToolbar;
        this.btnBack = btnBack;
        this.btnHome = btnHome;
        this.btnHomeToolbar = btnHomeToolbar;
        this.btnRefresh = btnRefresh;
        this.btnRetry = btnRetry;
        this.customViewContainer = customViewContainer;
        this.errorGroup = errorGroup;
        this.errorSubtitle = errorSubtitle;
        this.errorTitle = errorTitle;
        this.loadingOverlay = loadingOverlay;
        this.loadingTitle = loadingTitle;
        this.logoImage = logoImage;
        this.offlineBanner = offlineBanner;
        this.pageProgress = pageProgress;
        this.swipeRefresh = swipeRefresh;
        this.tvBadge = tvBadge;
        this.tvHint = tvHint;
        this.webView = webView;
    }

    /**
     * Narrows the ViewBinding return type to FrameLayout, so callers can use the root as a
     * FrameLayout without casting.
     */
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Uses no parent and no attaching, so the root comes back detached, ready to be passed to
     * something like setContentView.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because parent.addView is called on it
     * directly.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false, even when attaching is requested. In that case
        // LayoutInflater would return the parent instead of the layout root, and bind needs the
        // layout root. Passing parent still lets the root get layout params suited to that parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Attaching by hand after inflating gives the same tree as inflating with attachToRoot
        // true, but keeps root pointing at the layout's own top view.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any already-inflated view whose subtree holds these ids, not only views built by
     * inflate. On success it returns a new binding; on the first missing required view it throws.
     */
    public static ActivityMainBinding bind(View rootView) {
        // id is reassigned before each lookup, so when a null check fails it still holds the id
        // that was not found. For example, if btnRetry is absent, the nested ifs stop with id
        // equal to R.id.btnRetry and control falls to the throw below.
        int id = R.id.bottomToolbar;
        LinearLayout bottomToolbar = ViewBindings.findChildViewById(rootView, id);
        if (bottomToolbar != null) {
            id = R.id.btnBack;
            Button btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack != null) {
                id = R.id.btnHome;
                Button btnHome = ViewBindings.findChildViewById(rootView, id);
                if (btnHome != null) {
                    id = R.id.btnHomeToolbar;
                    Button btnHomeToolbar = ViewBindings.findChildViewById(rootView, id);
                    if (btnHomeToolbar != null) {
                        id = R.id.btnRefresh;
                        Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
                        if (btnRefresh != null) {
                            id = R.id.btnRetry;
                            Button btnRetry = ViewBindings.findChildViewById(rootView, id);
                            if (btnRetry != null) {
                                id = R.id.customViewContainer;
                                FrameLayout customViewContainer = ViewBindings.findChildViewById(rootView, id);
                                if (customViewContainer != null) {
                                    id = R.id.errorGroup;
                                    LinearLayout errorGroup = ViewBindings.findChildViewById(rootView, id);
                                    if (errorGroup != null) {
                                        id = R.id.errorSubtitle;
                                        TextView errorSubtitle = ViewBindings.findChildViewById(rootView, id);
                                        if (errorSubtitle != null) {
                                            id = R.id.errorTitle;
                                            TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
                                            if (errorTitle != null) {
                                                id = R.id.loadingOverlay;
                                                LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
                                                if (loadingOverlay != null) {
                                                    id = R.id.loadingTitle;
                                                    TextView loadingTitle = ViewBindings.findChildViewById(rootView, id);
                                                    if (loadingTitle != null) {
                                                        id = R.id.logoImage;
                                                        ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
                                                        if (logoImage != null) {
                                                            id = R.id.offlineBanner;
                                                            LinearLayout offlineBanner = ViewBindings.findChildViewById(rootView, id);
                                                            if (offlineBanner != null) {
                                                                id = R.id.pageProgress;
                                                                ProgressBar pageProgress = ViewBindings.findChildViewById(rootView, id);
                                                                if (pageProgress != null) {
                                                                    id = R.id.swipeRefresh;
                                                                    SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
                                                                    if (swipeRefresh != null) {
                                                                        // tvBadge and tvHint are fetched without nesting, so
                                                                        // a missing one leaves a null field instead of
                                                                        // stopping the build. Their ids are still assigned
                                                                        // to id, but if webView is missing the next
                                                                        // assignment replaces them, so the error still names
                                                                        // webView.
                                                                        id = R.id.tvBadge;
                                                                        LinearLayout tvBadge = ViewBindings.findChildViewById(rootView, id);
                                                                        id = R.id.tvHint;
                                                                        TextView tvHint = ViewBindings.findChildViewById(rootView, id);
                                                                        id = R.id.webView;
                                                                        WebView webView = ViewBindings.findChildViewById(rootView, id);
                                                                        if (webView != null) {
                                                                            // Reached only when all 18 checked views were found;
                                                                            // the cast to FrameLayout matches the declared type
                                                                            // of rootView.
                                                                            return new ActivityMainBinding((FrameLayout) rootView, bottomToolbar, btnBack,
                                                                                btnHome, btnHomeToolbar, btnRefresh, btnRetry, customViewContainer,
                                                                                errorGroup, errorSubtitle, errorTitle, loadingOverlay, loadingTitle,
                                                                                logoImage, offlineBanner, pageProgress, swipeRefresh, tvBadge,
                                                                                tvHint, webView);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a null check failed; getResourceName turns the remembered id into its
        // package:id/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Reports the missing view as a NullPointerException rather than returning null, so a
        // mismatched layout fails at bind time and not at a later use of a field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
