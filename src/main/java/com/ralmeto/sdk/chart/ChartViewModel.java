/*
 * Holds the chart screen's shared state as LiveData: the WebView, current URL, title, script to
 * run, period, refreshing flag, spinner and several layouts. ChartFragment gets it from the
 * activity's ViewModelProvider, so fragments in the same activity share one instance. Getters
 * return the read-only LiveData type. Setters use setValue, so they must be called on the main
 * thread.
 */
package com.ralmeto.sdk.chart;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ChartViewModel extends ViewModel {
    /**
     * Holds the WebView that ChartFragment embeds, not an address; the page URL is kept in
     * currentUrlLiveData.
     */
    private MutableLiveData<WebView> urlLiveData = new MutableLiveData<>();
    private MutableLiveData<String> scriptLiveData = new MutableLiveData<>();
    private MutableLiveData<LinearLayout> containerLiveData = new MutableLiveData<>();
    private MutableLiveData<LinearLayout> headerLayout = new MutableLiveData<>();
    private MutableLiveData<LinearLayout> footerLayout = new MutableLiveData<>();
    private MutableLiveData<LinearLayout> panelLayout = new MutableLiveData<>();
    private MutableLiveData<LinearLayout> sideLayout = new MutableLiveData<>();
    private MutableLiveData<LinearLayout> bottomLayout = new MutableLiveData<>();
    private MutableLiveData<LinearLayout> overlayLayout = new MutableLiveData<>();
    private MutableLiveData<Integer> periodLiveData = new MutableLiveData<>();
     private MutableLiveData<String> titleLiveData = new MutableLiveData<>();
     private MutableLiveData<Boolean> refreshingLiveData = new MutableLiveData<>();
    private MutableLiveData<Spinner> spinnerLiveData = new MutableLiveData<>();
    /**
     * Read by ChartFragment's refresh action; while it is unset, refresh does not reload the page.
     */
    private MutableLiveData<String> currentUrlLiveData = new MutableLiveData<>();

    public LiveData<String> getUrl(){ return currentUrlLiveData; }
    public LiveData<WebView> getWebView(){ return urlLiveData; }
    public LiveData<String> getTitle(){ return titleLiveData; }
    public LiveData<LinearLayout> getPanelLayout(){ return panelLayout; }
    public LiveData<LinearLayout> getSideLayout(){ return sideLayout;}
    public LiveData<LinearLayout> getBottomLayout(){ return bottomLayout;}
    public LiveData<String> getScript(){ return scriptLiveData; }
    public LiveData<Spinner> getSpinner(){ return spinnerLiveData; }
    public LiveData<Integer> getPeriod(){ return periodLiveData; }
    public LiveData<Boolean> getRefreshing(){ return refreshingLiveData; }

    public void setWebView(WebView webView){ urlLiveData.setValue(webView); }
    public void setHeaderLayout(LinearLayout layout){  this.headerLayout.setValue(layout);}
    public void setFooterLayout(LinearLayout layout){  this.footerLayout.setValue(layout); }
    public void setPanelLayout(LinearLayout layout){  this.panelLayout.setValue(layout); }
    public void setSideLayout(LinearLayout layout){  sideLayout.setValue(layout); }
    public void setBottomLayout(LinearLayout layout){  bottomLayout.setValue(layout); }
    public void setOverlayLayout(LinearLayout layout){  this.overlayLayout.setValue(layout); }
    public void setPeriod(int period){  this.periodLiveData.setValue(period); }
    public void setUrl(String url){  this.currentUrlLiveData.setValue(url); }
    public void setTitle(String title){  this.titleLiveData.setValue(title); }
    /**
     * setValue dispatches even when the string equals the previous one, so the same script posted
     * twice runs twice in an observing fragment.
     */
    public void setScript(String script){  this.scriptLiveData.setValue(script); }
    /**
     * Overwritten with a new spinner whenever ChartFragment rebuilds its menu.
     */
    public void setSpinner(Spinner spinner){ this.spinnerLiveData.setValue(spinner); }
    /**
     * ChartFragment uses each value to show or hide its period spinner menu item.
     */
    public void setRefreshing(Boolean value){ this.refreshingLiveData.setValue(value); }

}
