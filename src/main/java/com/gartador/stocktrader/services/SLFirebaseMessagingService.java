package com.gartador.stocktrader.services;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.ListTagHandler;
import com.gartador.stocktrader.user.SLEnvironment;

import app.network.ResponseCallback;
import app.network.HttpController;
import app.core.WatchListItem;
import app.core.Trading;
import app.core.Utility;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLFirebaseMessagingService extends FirebaseMessagingService {

    private Activity currentActivity;

    final void showAlert(String title, String message) {

        currentActivity= WatchListItem.getInstance().getActivity();
        AlertViewDialog.release();

        WatchListItem.getInstance().setActivity(WatchListItem.getInstance().getActivity());
        AlertViewDialog.getInstance().showWithTitle(message, title, getResources().getText(R.string.button_ok).toString(), new Runnable() {
            @Override
            public void run() {
                onAlertConfirmed();
            }
        }, WatchListItem.getMainHandler());

    }

    final private class ToastRunnable implements Runnable {
        ToastRunnable(String messageTitle, String messageBody) {
            title=messageTitle;
            body=messageBody;
        }
        final String title;
        final String body;
        @Override
        public void run() {

            final RelativeLayout layout = (RelativeLayout)WatchListItem.getInstance().getActivity().getLayoutInflater().inflate(R.layout.toast_custom_layout, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

            ViewGroup layoutMain = (ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_top_main);
            layoutMain.addView(layout, params);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    v.clearAnimation();

                    boolean isShowMailBoxFromToast=SLEnvironment.getInstance().isShowMailboxFromToast();

                    if(isShowMailBoxFromToast){

                        Intent stickyIntent = new Intent("sg.com.sollab.mobile.push.notif.show.mailbox.from.toast");

                        RelativeLayout layoutMain = (RelativeLayout)v.getParent();
                        layoutMain.removeView(v);

                        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(stickyIntent);

                    }
                    else
                        showAlert(title, body);
                }
            });

            TextView title_tv = (TextView) layout.findViewById(R.id.toast_textFieldTitle);
            title_tv.setText(title);

            TextView message_tv = (TextView) layout.findViewById(R.id.toast_textFieldMessage);
            String escMessage = StringEscapeUtils.unescapeHtml4(body);
            String modifyMsg = Utility.convertHtmlLists(escMessage);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                message_tv.setText(Html.fromHtml(modifyMsg, Html.FROM_HTML_MODE_LEGACY, null,new ListTagHandler()));
            }else {
                message_tv.setText(Html.fromHtml(modifyMsg,null,new ListTagHandler()));
            }

            ImageView imgView = (ImageView) layout.findViewById(R.id.close_imgView);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    RelativeLayout layout = (RelativeLayout)view.getParent();
                    layout.clearAnimation();

                    RelativeLayout layoutMain = (RelativeLayout) layout.getParent();
                    layoutMain.removeView(layout);
                }
            });

            fetchUnreadCount();

            fadeOutAndRemove(layout);

        }
    };

    final void  fadeOutAndRemove(final RelativeLayout layout){

        layout.animate()
                .alpha(0.0f)
                .setDuration(10000)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        if(layout != null) {
                            ViewGroup layoutMain = (ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_top_main);
                            layoutMain.removeView(layout);
                        }

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
    }

    private void onAlertConfirmed() {

        AlertViewDialog.getInstance().dismissOnUiThread();
        AlertViewDialog.release();

        WatchListItem.getInstance().setActivity(this.currentActivity);
        AlertViewDialog.getInstance();

    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage == null){
            return;
        }

        Map payload=remoteMessage.getData();

        if (payload.get("pid")==null){
            return;
        }

        // Check if message contains a data payload.

        String messageTitle = remoteMessage.getNotification().getTitle();
        String messageBody = remoteMessage.getNotification().getBody();
        String pid= (String) payload.get("pid");

        if(WatchListItem.getInstance().getLanguage()!="" && !SLEnvironment.getInstance().isSessionExpired()){

            if(pid.equals(SLEnvironment.getInstance().getUserSettings().getUserId())) {

                Activity targetActivity = WatchListItem.getInstance().getActivity();
                targetActivity.runOnUiThread(new ToastRunnable(messageTitle, messageBody));

            }else{

                Intent iSticky=new Intent("sg.com.sollab.mobile.push.notif.show.push.pid.mismatch");

                iSticky.putExtra("title",messageTitle);
                iSticky.putExtra("body",messageBody);
                iSticky.putExtra("pid", (String) remoteMessage.getData().get("pid"));
                iSticky.putExtra("background","N");
                iSticky.putExtra("prelogin","N");
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(iSticky);
            }

        }else {

            Intent iSticky=new Intent("sg.com.sollab.mobile.push.notif.before.login.app.loaded");

            iSticky.putExtra("title",messageTitle);
            iSticky.putExtra("body",messageBody);
            iSticky.putExtra("pid", (String) remoteMessage.getData().get("pid"));
            iSticky.putExtra("background","N");
            iSticky.putExtra("prelogin","Y");
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(iSticky);
        }

    }

    @Override
    public void onNewToken(String s) {

        try {

            if(s!=null) {
                SLEnvironment.getInstance().setPushNotif_tokenID(s);
            }
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(new Intent("sg.com.sollab.mobile.push.notif.token"));

        } catch (Exception e) {

            System.out.println("Error encountered at onNewToken."+e);
        }
    }

    public void updateUnreadCount(String jsonStr) {
        ServerError error=ServerError.parse(jsonStr);

        if(error!=null) {
            return;
        }

        try {

            JSONObject obj = new JSONObject(jsonStr);
            String content=obj.getString("data");
            SLEnvironment.getInstance().setUnreadAlertCount(Integer.parseInt(content));

        } catch (JSONException e) {

        }
    }

    public void fetchUnreadCount(){

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                HttpController.getInstance().sendRequest(

                        Trading.unreadAlertCountUrl,

                        new ResponseCallback() {
                            @Override
                            protected void run(final String responseString) {

                                WatchListItem.getWorkerHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUnreadCount(responseString);
                                    }
                                });

                            }
                        },
                        new ResponseCallback() {
                            @Override
                            protected void run(String responseString) {
                            }
                        },
                        null,
                        null,
                        WatchListItem.getMainHandler());
            }
        });

    }


}
