package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.SLException;
import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.WatchListItem;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;

public class LgConnection {
    private Integer requestCounter = 0;

    private Map<String, String> lgParams = new HashMap<String, String>();
    private Integer heartbeatState = 0;
    public Boolean resubscribe = false;
    private Date lastHeartbeat = null;
    private Timer heartbeatTimer;
    private ArrayList<LgRequest> pendingRequests = new ArrayList<LgRequest>();
    private final String lock = "com.gartador.stocktrader.mobile.lock.lg";
    public Boolean subscribed = false;

    private Executor executor = new Executor() {
        @Override
        public void execute(Runnable r)
        {
            new Thread(r).start();
        }
    };

    private Integer nextRequestCounter()
    {
        synchronized (lock) {
            requestCounter++;

            return requestCounter;
        }
    }

    private void flushPendingRequests()
    {
        synchronized (lock) {
            try {
                Map<String, LgRequest> distinct = new HashMap<>();
                Set<LgRequest> duplicates = new HashSet<>();
                //Remove duplicates, keeping the latest request of each name
                for (LgRequest req : pendingRequests) {
                    LgRequest earlier = distinct.put(req.name, req);
                    if (earlier != null) {
                        duplicates.add(earlier);
                    }
                }

                pendingRequests.removeAll(duplicates);

                while (pendingRequests.size() > 0) {
                    LgRequest req = pendingRequests.remove(0);

                    req.params.put("mobile", "1");
                    req.params.put("m", "US");
                    req.params.put("sN", Integer.toString(nextRequestCounter()));

                    req.params.putAll(lgParams);

                    HttpController.getInstance().sendRequest(Trading.liveGiverUrl, new ResponseCallback() {
                        @Override
                        protected void run(String data) {

                        }
                    }, new ResponseCallback() {
                        @Override
                        protected void run(String error) {

                        }
                    }, req.params, null, null);
                }
            }catch (Exception ex)
            {
                if(Trading.debugEnabled)
                {
                    Log.e("LG", "Exception in Processing queue" + ex.getMessage());
                }
            }

        }
    }

    private void readResponses() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("mobile", "1");
        map.put("m", "R");
        map.put("sN", Integer.toString(nextRequestCounter()));

        if(lgParams.size() != 0) {
            map.put("oI", lgParams.get("I"));
            map.put("oP", lgParams.get("P"));
            map.put("oA", lgParams.get("A"));
            map.put("oC", lgParams.get("C"));
        }

        Request request = HttpController.buildRequest(Trading.liveGiverUrl, map);

        InputStream input = null;
        InputStreamReader inputStreamReader;
        BufferedReader in = null;
        try {
            Response response = HttpController.getInstance().getClient().newCall(request).execute();

            if (response.isSuccessful() == false) {
                final CharSequence message = response.message();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WatchListItem.getInstance().getAppContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
                response.body().byteStream().close();
                throw new SLException("Connection failed " + response.code());
            }

            input = response.body().byteStream();
            inputStreamReader = new InputStreamReader(input);
            in = new BufferedReader(inputStreamReader);

            try {
                String buffer;
                while ((buffer = in.readLine()) != null) {
                    boolean containsS = buffer.contains("<S>");

                    if (containsS || buffer.contains("<H>") || buffer.contains("<P>") || buffer.contains("</P>")) {
                        if(heartbeatState != 0) {
                            //Heart beat is back after an alarm
                            Intent intent = new Intent("com.gartador.stocktrader.mobile.islsg.com.sollab.mobile.lost.hb.first");
                            intent.putExtra("data", "Heart Beat OK");

                            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                            heartbeatState = 0;
                        }

                        lastHeartbeat = new Date();
                        if(buffer.contains("<H>") && Trading.isFeatureOff)
                        {
                            Log.d("LG", "Heart Beat Found");
                        }

                    }

                    if (ServerError.parse(buffer) != null) {
                        continue;
                    }

                    if(buffer.contains("<S>") && buffer.contains("</S>"))
                    {
                        if (Trading.isFeatureOff) {
                            Log.d("LG", "Found S tag - " + buffer);
                        }

                        String[] mappings = buffer.split("><");
                        for (String pair : mappings) {
                            NameValue nv = NameValue.parseWithLookup(pair, SLEnvironment.getInstance().isLGCompressed());

                            if(nv.name.equals("P") || nv.name.equals("I") || nv.name.equals("A") || nv.name.equals("C"))
                            {
                                synchronized (lock) {
                                    lgParams.put(nv.name, nv.value);
                                }
                            }
                        }

                        subscribed = true;
                        //start heart beat
                        startHeartbeat();

                        //flush
                        if(pendingRequests.size() > 0)
                        {
                            flushPendingRequests();
                        }

                        if (resubscribe) {
                            Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.re");
                            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);

                            resubscribe = false;
                        }

                        continue;
                    }

                    //Turn the 0x01 separators back into tag boundaries
                    if (buffer.indexOf(1) != -1) {
                        buffer = buffer.replaceAll("<D>\u0001", "<D><").replaceAll("\u0001</D>", "></D>").replaceAll("\u0001", "><");
                    }

                    Matcher m = Trading.htmlTagPattern.matcher(buffer);
                    while (m.find()) {
                        NameValue tag = NameValue.parseWithLookup(m.group().substring(4, m.group().length() - 1), false);

                        if (Trading.isFeatureOff) {
                            Log.d("LG", "Caller ID: " + tag.value + " - " + buffer);
                        }

                        String dest = tag.value;
                        Intent intent = new Intent(dest);
                        intent.putExtra("data", buffer);

                        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext().getApplicationContext()).sendBroadcast(intent);
                    }
                }
            } catch (Exception e) {
                if (Trading.debugEnabled) {
                    Log.e("LG", "Exception during reading buffer" + e.getMessage());
                }

                if(heartbeatState != 2) {
                    if (Trading.debugEnabled) {
                        Log.e("LG", "CONNECTION ISSUE DETECTED");
                    }

                    //Second alarm - connection lost
                    heartbeatState = 2;
                    Intent intent = new Intent("com.gartador.stocktrader.mobile.islsg.com.sollab.mobile.lost.hb.second");
                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                }
            } finally {
                try {
                    in.close();
                    input.close();
                }
                catch (IOException ex)
                {
                    if (Trading.debugEnabled) {
                        Log.e("LG", "Exception during closing buffer" + ex.getMessage());
                    }
                }
            }
        }
        catch (Exception e) {
            if (Trading.debugEnabled) {
                Log.e("LG", "Exception during processing buffer" + e.getMessage());
            }

            if(heartbeatState != 2) {
                if (Trading.debugEnabled) {
                    Log.e("LG", "CONNECTION ISSUE DETECTED");
                }

                //Second alarm - connection lost
                heartbeatState = 2;
                Intent intent = new Intent("com.gartador.stocktrader.mobile.islsg.com.sollab.mobile.lost.hb.second");
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
            }
        }
    }

    public void start2()
    {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                readResponses();
            }
        });

        registerResponseReceiver();
    }

    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (lock) {
                ArrayList<LgRequest> req = (ArrayList<LgRequest>) intent.getSerializableExtra("request");

                pendingRequests.add(req.get(0));
            }

            if(subscribed)
            {
                flushPendingRequests();
            }


        }
    };

    private void registerResponseReceiver()
    {
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(responseReceiver,
                new IntentFilter("com.gartador.stocktrader.mobile.islsubscribe.lg.update"));
    }

    private void startHeartbeat()
    {
        if(heartbeatTimer != null)
        {
            stopHeartbeat();
        }

        heartbeatTimer = new Timer("Heart Beat Timer");
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(lastHeartbeat != null)
                {
                    Date currentDate = new Date();
                    long diff = (currentDate.getTime() - lastHeartbeat.getTime()) / 1000;

                    if(diff > SLEnvironment.getInstance().getHbInterval())
                    {
                        //Missed a beat
                        heartbeatState++;

                        //First alarm
                        if(heartbeatState == 1)
                        {
                            Intent intent = new Intent("com.gartador.stocktrader.mobile.islsg.com.sollab.mobile.lost.hb.first");
                            intent.putExtra("data", "First Heart Beat");

                            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                        }
                        else if(heartbeatState == 2)
                        {
                            //Second alarm - connection lost
                            Intent intent = new Intent("com.gartador.stocktrader.mobile.islsg.com.sollab.mobile.lost.hb.second");
                            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                        }
                    }
                }
            }
        }, SLEnvironment.getInstance().getHbInterval() * 1000, SLEnvironment.getInstance().getHbInterval() * 1000);
    }

    private void unregisterResponseReceiver()
    {
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(responseReceiver);
    }

    private void stopHeartbeat()
    {
        if(heartbeatTimer != null)
        {
            heartbeatTimer.cancel();
            heartbeatTimer.purge();
        }
    }

    public void stop()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("mobile", "1");
        map.put("m", "U");
        map.put("sN", Integer.toString(nextRequestCounter()));

        if(lgParams.size() != 0) {
            map.put("I", lgParams.get("I"));
            map.put("P", lgParams.get("P"));
            map.put("A", lgParams.get("A"));
            map.put("C", lgParams.get("C"));
        }
        Request request = HttpController.buildRequest(Trading.liveGiverUrl, map);

        HttpController.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("LG", "Failed to unregister from LG - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if(Trading.isFeatureOff) {
                        Log.d("LG", "Unregister from LG - " + response.body().string());
                    } else {
                        response.body().byteStream().close();
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });

        subscribed = false;
        resubscribe = false;
        synchronized (lock) {
            lgParams.clear();
        }

        unregisterResponseReceiver();

        stopHeartbeat();
    }
}
