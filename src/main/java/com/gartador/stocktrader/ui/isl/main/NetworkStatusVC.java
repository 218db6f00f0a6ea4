package com.gartador.stocktrader.ui.isl.main;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sg.com.utrade.androidapp.R;

/**
 * The streaming status icon of the main toolbar. A delayed or lost connection makes the icon
 * blink until the connection is back; tapping the icon shows or hides the status box with the
 * status in words.
 */
public class NetworkStatusVC {

    public enum NetworkStatus {
        SLConnectOK,
        SLDelay,
        SLNotConnect
    }

    private final ImageButton statusButton;
    private final RelativeLayout statusBox;
    private final TextView statusText;
    private NetworkStatus currentStatus;

    /**
     * Starts as connected: the controller is built while streaming starts.
     */
    public NetworkStatusVC(ImageButton statusButton, RelativeLayout statusBox) {
        this.statusButton = statusButton;
        this.statusBox = statusBox;
        this.statusText = (TextView) statusBox.findViewById(R.id.network_statustext);
        statusBox.setVisibility(View.GONE);
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkStatusVC.this.statusBox.setVisibility(NetworkStatusVC.this.statusBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        updateNetworkStatus(NetworkStatus.SLConnectOK);
    }

    public NetworkStatus getNetworkStatus() {
        return currentStatus;
    }

    /**
     * Must run on the main thread. Delay and loss start the blinking; connected leaves it to
     * stopBlinking.
     */
    public void updateNetworkStatus(NetworkStatus status) {
        currentStatus = status;
        switch (status) {
            case SLConnectOK:
                statusButton.setImageResource(android.R.drawable.presence_online);
                statusText.setText(R.string.network_status_connected);
                break;
            case SLDelay:
                statusButton.setImageResource(android.R.drawable.presence_away);
                statusText.setText(R.string.network_status_delayed);
                startBlinking();
                break;
            case SLNotConnect:
                statusButton.setImageResource(android.R.drawable.presence_busy);
                statusText.setText(R.string.network_status_lost);
                startBlinking();
                break;
        }
    }

    private void startBlinking() {
        if (statusButton.getAnimation() != null) {
            return;
        }
        Animation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(500);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        statusButton.startAnimation(blink);
    }

    public void stopBlinking() {
        statusButton.clearAnimation();
    }
}
