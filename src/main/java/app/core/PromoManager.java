/*
 * Checks promotions with the server and shows them one at a time, then handles the user's choice
 * to redeem or cancel. getProdForSubsGroup finds a promo by subscription group and starts a check.
 * A positive check queues the promo, and showNextPromo displays the head of the queue whenever the
 * view is free. Redeeming sends a request whose reply shows a message dialog; confirming that
 * dialog drops the queue head, letting the next promo show. The promo list comes from setPromos
 * and is searched by field without regard to case.
 */
package app.core;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.HttpController;
import app.network.ResponseCallback;

import com.gartador.stocktrader.ui.isl.main.promo.DZHIPromoInfoVC;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class PromoManager {

    private static PromoManager instance;
    private Object lock = new Object();
    /**
     * Null until setPromos is called; findPromo then returns null.
     */
    private ArrayList<HashMap<String, String>> promos;
    /**
     * The order here is the display order. pendingPromos holds the details for each product code,
     * and both are changed only under lock.
     */
    private ArrayList<String> pendingIds = new ArrayList<String>();
    private HashMap<String, HashMap<String, String>> pendingPromos = new HashMap<String, HashMap<String, String>>();

    private DZHIPromoInfoVC promoView;

    private PromoManager() {
        promoView = new DZHIPromoInfoVC();
        promoView.setDelegate(new DZHIPromoInfoVC.PromotionInfoDelegate() {
            @Override
            public void didProceedToRedeem(String prod) {
                PromoManager.this.redeemPromo(prod);
            }

            @Override
            public void didCancelRedemption(String prod, boolean removePromo) {

                // When removePromo is true, the promo is dropped from the list, so later checks
                // and subscription-group lookups no longer find it.
                if (removePromo) {
                    HashMap<String, String> promo = PromoManager.this.findPromo("prod", prod);
                    if (promo != null) promos.remove(promo);
                }

                removePending(prod);
            }
        });
    }

    public static synchronized PromoManager getInstance() {
        if (instance == null) {
            instance = new PromoManager();
        }
        return instance;
    }

    private void addPending(String prodCode, HashMap<String, String> promo) {

        synchronized (lock) {
            // Queueing a product that is already pending keeps its place but replaces its details.
            if (!pendingIds.contains(prodCode)) pendingIds.add(prodCode);
            pendingPromos.put(prodCode, promo);
            showNextPromo();
        }

    }

    private void removePending(String prodCode) {

        synchronized (lock) {
            if (pendingIds.contains(prodCode)) {
                pendingIds.remove(prodCode);
                pendingPromos.remove(prodCode);
            }
            showNextPromo();
        }

    }

    /**
     * Closes the message dialog and removes whichever product is at the head of the queue. The
     * queue must not be empty.
     */
    private void dismissFirstPromo() {

        AlertViewDialog.getInstance().dismissOnUiThread();
        removePending(pendingIds.get(0));

    }

    /**
     * Called under lock by addPending and removePending. The current activity must be a
     * FragmentActivity whose layout contains layout_main.
     */
    private void showNextPromo() {

        if (!promoView.isShowing() && pendingIds.size() != 0) {
            HashMap<String, String> promo = pendingPromos.get(pendingIds.get(0));
            promoView.prepareAndShowPromo(promo.get("id"), promo.get("name"), promo.get("msg"), promo.get("term"));
            promoView.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
        }

    }

    /**
     * Returns the first promo whose value for key matches, after upper-casing both sides. Every
     * promo map must contain the key.
     */
    private HashMap<String, String> findPromo(String key, String value){

        if(promos == null) return null;

        HashMap<String, String> promoFound = null;

        for(HashMap<String, String> promo : promos){
            if(promo.get(key).toUpperCase().equals(value.toUpperCase())){
                promoFound = promo;
                break;
            }
        }

        return promoFound;
    }

    /**
     * A reply that lacks prod or action is ignored. A product not in the promo list is dropped
     * from the queue. Action "Y" queues the promo with its name, message and terms. Any other
     * action removes it from both the list and the queue.
     */
    private void handleCheckResponse(String httpResponse){

        String name = "";
        String msg = "";
        String term = "";
        String prod = "";
        String action = "";

        try {
            JSONObject json = new JSONObject(httpResponse);
            prod = json.getString("prod");
            action = json.getString("action");
        } catch (JSONException ex) {
            return;
        }

        HashMap<String, String> promoFound = findPromo("prod", prod);

        if (promoFound == null){
            removePending(prod);
            return;
        }

        if (action.equals("Y")) {

            try {
                JSONObject json = new JSONObject(httpResponse);
                name = json.getString("name");
                msg = json.getString("msg");
                // A JSON null term becomes an empty string, so the view never receives null terms.
                term = json.isNull("term") ? "" : json.getString("term");
                prod = json.getString("prod");
            }
            catch (JSONException ex) {
                return;
            }

            HashMap<String, String> promoPending = new HashMap<String, String>();
            // The product code is stored under "id", which showNextPromo passes as the promo's
            // identifier.
            promoPending.put("id", prod);
            promoPending.put("name", name);
            promoPending.put("msg", msg);
            promoPending.put("term", term);

            addPending(prod, promoPending);
        }
        else {
            promos.remove(promoFound);
            removePending(prod);
        }

    }

    private void handleRedeemResponse(String httpResponse) {

        String rc = "";
        String msg = "";
        String prod = "";

        try {
            JSONObject json = new JSONObject(httpResponse);
            prod = json.getString("prod");
            rc = json.getString("RC");
            msg = json.getString("MSG");
        }
        catch (JSONException ex) {
            return;
        }

        HashMap<String, String> promoFound = findPromo("prod", prod);

        if (promoFound == null){
            removePending(prod);
            return;
        }

        // Both a success and a duplicate count as redeemed: the promo leaves the list and a local
        // broadcast is sent whose action name ends with the product code. The message dialog is
        // shown in every case that reaches this point.
        if (rc.equalsIgnoreCase("PROMO_SUCCESS") || rc.equalsIgnoreCase("PROMO_DUP")) {
            promos.remove(promoFound);
            Intent intent = new Intent("com.gartador.stocktrader.mobile.islpromotion.done" + prod);
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        }

        AlertViewDialog.getInstance().showCenterButton(msg, WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), new Runnable() {
                    @Override
                    public void run() {
                        dismissFirstPromo();
                    }
                } , WatchListItem.getMainHandler());

    }

    /**
     * A failed request calls a callback that does nothing, so the promo stays queued and shown.
     */
    private void redeemPromo(String prod){

        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("prod", prod);

        HttpController.getInstance().sendRequest(Trading.redeemPromoProdUrl, new ResponseCallback() {
            @Override
            protected void run(String httpResponse) {
                PromoManager.this.handleRedeemResponse(httpResponse);
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String httpResponse) {}
        }, requestParams, WatchListItem.getInstance().getActivity(), null);

    }

    private void checkPromo(String prod){

        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("prod", prod);

        HttpController.getInstance().sendRequest(Trading.checkPromoProdUrl, new ResponseCallback() {
            @Override
            protected void run(String httpResponse) {
                PromoManager.this.handleCheckResponse(httpResponse);
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String httpResponse) {}
        }, requestParams, WatchListItem.getInstance().getActivity(), null);

    }

    public void setPromos(ArrayList<HashMap<String, String>> promos) {

        this.promos = promos;

    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Returns the product code for the group, or null when no promo matches. When the product is
     * already queued, no new check is sent. Otherwise a check starts and the code is returned
     * before its reply arrives.
     */
    public String getProdForSubsGroup(String subsGroup) {

        String prod = null;
        HashMap<String,String> result = findPromo("subsgroup", subsGroup);
        if(result != null) prod = result.get("prod");
        if(prod == null) return null;

        synchronized (lock) {
            if (pendingPromos.get(prod) != null) return prod;
        }

        checkPromo(prod);
        return prod;
    }

}
