/*
 * Shows one stock counter's live detail fields in a grid, with a title of name, code and exchange.
 * updateInfoWithCounter must run before the view is created, because onCreateView and
 * startStreaming read the stored entity. onResume starts a subscription: it registers
 * broadcastReceiver under a fresh caller ID and broadcasts a request. Each matching broadcast is
 * handed to the worker handler, where parseData copies the mapped fields onto the adapter's entity
 * and posts a UI refresh to the main handler. onDestroyView stops the subscription, and a
 * resubscribe broadcast received between onResume and onPause restarts it.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.db.LocalSettingsStore;
import app.network.LgRequest;
import app.network.NameValue;
import app.ui.table.BaseFragment;
import app.ui.table.DetailListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import sg.com.utrade.androidapp.R;

public class SLCounterDetailVC extends BaseFragment {

   /**
    * Counter built by updateInfoWithCounter; onCreateView uses it for the title, the refresh
    * button and the adapter, and startStreaming uses it for the request.
    */
   private Entity entity;
   private GridView gridView;
   private DetailListAdapter detailAdapter;
   /**
    * Incremented on every startStreaming, so each subscription gets its own caller ID: for counter
    * id "X" the IDs are "X_1", then "X_2", and broadcasts for an older ID no longer match the
    * receiver's filter.
    */
   private int subscriptionID = 0;
   /**
    * Serves both as the intent action the receiver listens on and as the caller ID inside the
    * request, which is why each stream has its own receiver filter.
    */
   private String lgCallerID;
   /**
    * Maps incoming field names to entity keys; parseData drops any field that has no entry here.
    */
   private Map<String, String> keyNValueMap;
   /**
    * Set when updateInfoWithCounter gets null; startStreaming and stopStreaming then return at
    * once.
    */
   private boolean isInvalid = false;
   private TextView textView;
   private boolean isStreaming;


   public SLCounterDetailVC()
   {
      super();
      keyNValueMap = LocalSettingsStore.getInstance().getFidMap("11_0_1");
      TAG = "Counter Detail";
   }

   /**
    * Restarts the subscription, under a new caller ID, only if one is active.
    */
   private BroadcastReceiver resubscribeRecv = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

         if(isStreaming)
            startStreaming();
      }
   };

   /**
    * Runs on the worker handler. A server error returns before the entity is touched. Other
    * payloads are split on "><" only if they contain "<P>", and each piece is parsed as a
    * name/value pair. An empty value or the text "null" is stored as "--".
    */
   private void parseData(String data){

      ServerError err = ServerError.parse(data);
      if (err != null) {
         return;
      }
      if(data.contains("<P>")){
         String[] datas = data.split("><");
         for(String line : datas)
         {
            NameValue nv = NameValue.parseWithLookup(line, SLEnvironment.getInstance().isLGCompressed());
            if(keyNValueMap.get(nv.name) != null){

               if(nv.value.equalsIgnoreCase("null") || nv.value.length() == 0 )
                  nv.value ="--";

               detailAdapter.currentEntity.setValue(keyNValueMap.get(nv.name), nv.value);
            }
         }
      }

      ((StockCounter)detailAdapter.currentEntity).setFromLG(true);

      // The grid and title belong to the main thread, so the refresh is posted there; it is
      // skipped if the fragment has been hidden in the meantime.
      WatchListItem.getMainHandler().post(new Runnable() {
         public void run() {
            if(!SLCounterDetailVC.this.isVisible())
               return;

            detailAdapter.notifyDataSetChanged();
            // The stock code comes from the fragment's own entity, while the name and exchange
            // come from the adapter's updated entity; the name is HTML-unescaped before display.
            textView.setText(String.format("%s \n(%s:%s)",
                    StringEscapeUtils.unescapeHtml4((String) detailAdapter.currentEntity.getValue("stockName")),
                    entity.getValue("stockCode"),
                    detailAdapter.currentEntity.getValue("exchCode")));
         }
      });
   }


   /**
    * Synchronized, so broadcasts are checked one at a time. Data is dropped while the fragment is
    * hidden or not streaming, or when the action is not the current caller ID.
    */
   private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
      @Override
      public synchronized void onReceive(Context context, Intent intent) {

         if(!SLCounterDetailVC.this.isVisible() || !isStreaming || !intent.getAction().equals(lgCallerID) )
            return;

         final String data = intent.getStringExtra("data");

         WatchListItem.getWorkerHandler().post(new Runnable() {
            public void run() {
               parseData(data);
               hideLoadingSpinner();
            }
         });
      }
   };


   /**
    * Any running subscription is stopped first, so only one caller ID is subscribed at a time and
    * repeated calls replace the stream rather than adding to it.
    */
   private void startStreaming(){

      if(isInvalid)
         return;

      if(isStreaming)
         stopStreaming();

      // Setup Live Watch
      lgCallerID = WatchListItem.getInstance().getCounterId(viewID) + "_" + ++subscriptionID;
      Map<String, String> lgRequest = new HashMap<String, String>();

      // startStreaming sends "1" here, and stopStreaming sends "0" under the same key.
      lgRequest.put("nNS", "1");
      lgRequest.put("nDT1", "2");

      // A counter reported as blocked is requested as EQUITY/QUOTE; any other counter is requested
      // as INDEX/INDEX.
      if(WatchListItem.getInstance().isCounterBlocked(((StockCounter) entity).getStockCode(), ((StockCounter) entity).getExchCode())){
         lgRequest.put("nAS1", "EQUITY");
         lgRequest.put("nIT1", "QUOTE");
      }else{
         lgRequest.put("nAS1", "INDEX");
         lgRequest.put("nIT1", "INDEX");
      }

      lgRequest.put("nE1", ((StockCounter) entity).getExchCode());
      lgRequest.put("nS1", ((StockCounter) entity).getStockCode());
      lgRequest.put("nCI1", lgCallerID);
      lgRequest.put("oCI1", lgCallerID);
      lgRequest.put("oNCI", "1");

      // Dropping every existing registration first keeps the receiver from listening on an old
      // caller ID as well as the new one.
      LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
              .unregisterReceiver(broadcastReceiver);
      showLoadingSpinner();

      // The caller ID is logged only while this flag is set.
      if(Trading.isFeatureOff)
         Log.d(TAG,"Caller ID is: " + lgCallerID);

      // Subscribe
      LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
            .registerReceiver(broadcastReceiver, new IntentFilter(lgCallerID));

      // Do update
      LgRequest req = new LgRequest(lgCallerID, lgRequest);

      List<LgRequest> request = new ArrayList<LgRequest>();
      request.add(req);
      Intent updateIntent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
      // An ArrayList matches the Serializable overload of putExtra.
      updateIntent.putExtra("request", (ArrayList<LgRequest>) request);
      LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(updateIntent);

      // Set only after the request has been sent; until then the receiver ignores data.
      isStreaming = true;
   }

   /**
    * Unregisters before sending the stop request, so data that arrives late for this caller ID is
    * no longer parsed.
    */
   private void stopStreaming(){

      if(isInvalid)
         return;

      Map<String, String> lgRequest = new HashMap<String, String>();

      lgRequest.put("oNCI", "1");
      lgRequest.put("oCI1", lgCallerID);
      lgRequest.put("nNS", "0");

      // Do update
      LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
              .unregisterReceiver(broadcastReceiver);

      LgRequest req = new LgRequest(lgCallerID, lgRequest);
      List<LgRequest> request = new ArrayList<LgRequest>();
      request.add(req);
      Intent updateIntent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
      updateIntent.putExtra("request", (ArrayList<LgRequest>) request);
      LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(updateIntent);

      hideLoadingSpinner();
      isStreaming = false;
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Four columns in landscape, two in portrait.
      gridView.setNumColumns(isLandscape ? 4 : 2);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
   {
      layoutID = R.layout.fragment_counterdetail;

      View vw = super.onCreateView(inflater, container, savedInstanceState);

      gridView = (GridView) vw.findViewById(R.id.counterdetail_grid);
      textView = (TextView) vw.findViewById(R.id.counterdetail_text);
      ImageButton refreshButton = (ImageButton) vw.findViewById(R.id.counterdetail_refresh);

      // Set title
      textView.setText(String.format("%s \n(%s:%s)",
              StringEscapeUtils.unescapeHtml4((String) entity.getValue("stockName")),
              entity.getValue("stockCode"),
              entity.getValue("exchCode")));

      // Setup view
      MarketInfo marketInfo = (MarketInfo)SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(((StockCounter)entity).getExchCode());
      // The refresh button shows only when the exchange has market info that is active; a click
      // restarts the stream under a new caller ID.
      if(marketInfo != null && marketInfo.getActive()){

         refreshButton.setVisibility(View.VISIBLE);
      }else{

         refreshButton.setVisibility(View.GONE);
      }
      refreshButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            startStreaming();
         }
      });

      // Build adapter
      List<Map<String, Object>> map = LocalSettingsStore.getInstance().getInfoDetailItems(SLCounterDetailVC.class.getSimpleName());
      // parseData later writes into the adapter's currentEntity, and the grid redraws on
      // notifyDataSetChanged.
      detailAdapter = new DetailListAdapter( WatchListItem.getInstance().getAppContext(), map, R.layout.view_detail_item, entity);
      gridView.setNumColumns(isLandscape ? 4 : 2);
      gridView.setAdapter(detailAdapter);

      return vw;
   }

   /**
    * Stops the subscription so it does not outlive the view.
    */
   @Override
   public void onDestroyView() {

      // Stop LG service
      if(isStreaming)
         stopStreaming();

      super.onDestroyView();
   }

   /**
    * Only the resubscribe receiver is removed here; the data receiver stays registered until
    * stopStreaming.
    */
   @Override
   public void onPause(){
      LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
         .unregisterReceiver(resubscribeRecv);

      super.onPause();
   }

   @Override
   public void onResume(){
      super.onResume();
      // Setup LG service
      startStreaming();
      LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
         .registerReceiver(resubscribeRecv, new IntentFilter("com.gartador.stocktrader.mobile.islsubscribe.re"));

   }

   /**
    * Stores a new StockCounter built from the given one, with setFromLG(false). A null counter
    * stores an empty counter and marks the fragment invalid, so no stream is started.
    */
   public void updateInfoWithCounter(StockCounter entity){

      if(entity == null){
         this.entity = new StockCounter();
         isInvalid = true;
      }
      else
      {
         this.entity = new StockCounter((StockCounter)entity);
         ((StockCounter)this.entity).setFromLG(false);
         isInvalid = false;
      }
   }
}
