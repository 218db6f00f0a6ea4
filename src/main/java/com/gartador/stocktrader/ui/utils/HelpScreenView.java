/*
 * Shows a full-screen help image over the activity's main layout for a help key, and hides it when
 * tapped. One shared view is reused: attachHelpImage shows it only when SLEnvironment stores "NO"
 * for the key and the view is not already attached, then picks a portrait or landscape drawable by
 * name and adds the view to the container. A tap stores "YES" for that key and removes the view,
 * and onConfigurationChanged swaps the drawable when the orientation changes.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.core.WatchListItem;
import com.gartador.stocktrader.user.SLEnvironment;
import sg.com.utrade.androidapp.R;

public class HelpScreenView extends RelativeLayout {


    private static HelpScreenView instance = null;

    private ImageView imageView;

    private String imageName;
    private String helpKey;
    private boolean isLandscape;

    private HelpScreenView() {
        super(WatchListItem.getInstance().getAppContext());
        RelativeLayout.inflate(WatchListItem.getInstance().getAppContext(), R.layout.view_helpscreen, this);
        imageView = (ImageView) findViewById(R.id.helpscreen_image);
        // Tapping anywhere on the overlay stores YES for the current helpKey, which makes later
        // attaches for that key skip, then detaches the view so the shared instance can be
        // attached again.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide
                SLEnvironment.getInstance().setValue(helpKey, "YES");
                ((ViewGroup)view.getParent()).removeView(view);
            }
        });
    }

    synchronized public static void release() {
        instance = null;
    }

    // Container view should be the root view
    private void attachHelpImage(String helpKey, View containerView, String imageNamePrefix) {
        // A null value or anything other than exactly "NO" means no help is shown, so a key the
        // environment never set shows nothing.
        if (SLEnvironment.getInstance().getValue(helpKey) != null &&
                SLEnvironment.getInstance().getValue(helpKey).equals("NO")) {

            // The view is shared, so while it has a parent a second request is ignored rather than
            // adding it twice.
            if (getParent() == null) {
                // Sort out landscape vs portrait
                isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                // For prefix "trade" in landscape, the drawable looked up is "trade_landscape".
                this.imageName = isLandscape ? imageNamePrefix.concat("_landscape") : imageNamePrefix.concat("_portrait");
                this.helpKey = helpKey;
                imageView.setImageResource(getResources().getIdentifier(imageName,"drawable",
                        WatchListItem.getInstance().getAppContext().getPackageName()));
                ((ViewGroup)containerView).addView(this);
            }
        }
    }

    public static synchronized HelpScreenView getInstance() {
        if (instance == null) {
            instance = new HelpScreenView();
        }
        return instance;
    }

    public void showHelp(String helpKey) {
        // Default: attach to the main layout of the current activity
        attachHelpImage(helpKey, WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main), helpKey);
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // imageName stays null until the first attach, so orientation changes before that do
        // nothing.
        if (imageName == null)
            return;
        // Sort out landscape vs portrait
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            imageName = imageName.replace("_portrait", "_landscape");
        } else {
            imageName = imageName.replace("_landscape", "_portrait");
        }
        imageView.setImageResource(getResources().getIdentifier(imageName,"drawable",
                WatchListItem.getInstance().getAppContext().getPackageName()));
    }
}
