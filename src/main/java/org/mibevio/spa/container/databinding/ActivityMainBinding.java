/*
 * Binds the views of the activity_main layout to typed fields so callers can reach them without
 * repeated lookups. The inflate methods build the view tree from the layout and hand its root to
 * bind. bind looks up each required child by ID and builds the binding only when every lookup
 * succeeds. The root, cast to ConstraintLayout, is both what getRoot returns and the frameLayout
 * field, so the two always refer to the same view.
 */
package org.mibevio.spa.container.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.mibevio.spa.container.R;

public final class ActivityMainBinding implements ViewBinding {
    public final ImageView bgImageView;
    public final ConstraintLayout firstScreen;
    public final ConstraintLayout frameLayout;
    public final Button joinButton;
    public final Button loginButton;
    public final ImageView logoImageView;
    /**
     * Kept private and exposed through getRoot; it is the same object as frameLayout.
     */
    private final ConstraintLayout rootView;
    public final TextView textView2;
    public final View view;
    public final WebView webview;

    private ActivityMainBinding(ConstraintLayout rootView, ImageView bgImageView, ConstraintLayout firstScreen, ConstraintLayout frameLayout, Button joinButton, Button loginButton, ImageView logoImageView, TextView textView2, View view, WebView webview) {
        this.rootView = rootView;
        this.bgImageView = bgImageView;
        this.firstScreen = firstScreen;
        this.frameLayout = frameLayout;
        this.joinButton = joinButton;
        this.loginButton = loginButton;
        this.logoImageView = logoImageView;
        this.textView2 = textView2;
        this.view = view;
        this.webview = webview;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Passing a null parent with attachToParent false gives a detached root with no parent
        // supplying layout params.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated unattached, and adding it happens below, so a true
        // attachToParent needs a non-null parent or addView fails.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id always holds the ID of the most recent lookup, so the exception below names the view
        // that was missing; for example, if joinButton is absent, id is R.id.joinButton when the
        // throw is reached.
        int id = R.id.bgImageView;
        ImageView bgImageView = (ImageView) ViewBindings.findChildViewById(rootView, R.id.bgImageView);
        if (bgImageView != null) {
            id = R.id.firstScreen;
            ConstraintLayout firstScreen = (ConstraintLayout) ViewBindings.findChildViewById(rootView, R.id.firstScreen);
            if (firstScreen != null) {
                // The root itself is frameLayout, so no lookup is made; a root that is not a
                // ConstraintLayout fails this cast instead of the null check.
                ConstraintLayout frameLayout = (ConstraintLayout) rootView;
                id = R.id.joinButton;
                Button joinButton = (Button) ViewBindings.findChildViewById(rootView, R.id.joinButton);
                if (joinButton != null) {
                    id = R.id.loginButton;
                    Button loginButton = (Button) ViewBindings.findChildViewById(rootView, R.id.loginButton);
                    if (loginButton != null) {
                        id = R.id.logoImageView;
                        ImageView logoImageView = (ImageView) ViewBindings.findChildViewById(rootView, R.id.logoImageView);
                        if (logoImageView != null) {
                            id = R.id.textView2;
                            TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, R.id.textView2);
                            if (textView2 != null) {
                                id = R.id.view;
                                View view = ViewBindings.findChildViewById(rootView, R.id.view);
                                if (view != null) {
                                    id = R.id.webview;
                                    WebView webview = (WebView) ViewBindings.findChildViewById(rootView, R.id.webview);
                                    if (webview != null) {
                                        // frameLayout is passed twice, once as the private root
                                        // and once as the public frameLayout field.
                                        return new ActivityMainBinding(frameLayout, bgImageView, firstScreen, frameLayout, joinButton, loginButton, logoImageView, textView2, view, webview);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the tracked ID into its
        // resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
