/*
 * A drop-down chart settings menu for picking the main chart style and turning technical indicator
 * plots on, off or into adjustment. The constructor rebuilds a plot for each indicator type named
 * in the static cacheClassType set and wires the panel buttons. popup() lazily wraps the menu in a
 * full-screen PopupWindow below the chart setting button. updateTechMenu() rebuilds the indicator
 * list from the GetData tables and the plotDict map, which is changed in place, and
 * reloadTechAdjusmentList() edits one plot's periods, clamped to between 2 and that period's
 * maximum. Dismissing the popup asks the controller to reload its data.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartador.stocktrader.ui.isl.Chart.Chart.MainChart;
import com.gartador.stocktrader.ui.isl.Chart.GetData;
import com.gartador.stocktrader.ui.isl.Chart.SLChart;
import com.gartador.stocktrader.ui.isl.Chart.SLPlot;
import com.gartador.stocktrader.ui.utils.SLPlusMinusTextView;

import app.core.WatchListItem;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLChartMenu extends RelativeLayout {
    /**
     * Names of the indicator types the user has switched on; being static, it outlives each menu,
     * so a new menu can recreate those plots in its constructor.
     */
    public static HashSet<String> cacheClassType = new HashSet<String>();
    private PopupWindow popupWindow;
    private GetData gd;
    private SLChartingViewController chartVC;
    private RelativeLayout mView;
    private LinearLayout techListView;
    private Button clearAllButton;
    /**
     * Keyed by indicator type name; a null value means the indicator is listed but off, a non-null
     * value is the live plot on the chart.
     */
    private Map<String,SLPlot> plotDict;
    private Context mContext;
    /**
     * Holds one period box per row of the adjustment panel, in the same order as the plot's
     * periodList, so the reset button can address both by the same index.
     */
    private ArrayList<EditText> techTextBoxList;

    public SLChartMenu(Context context, SLChartingViewController ctlr, Map<String, SLPlot> pd, GetData g){
        super(context);
        mContext = context;
        inflate(context,R.layout.view_chartmenu,this);
        chartVC = ctlr;
        plotDict = pd;
        gd = g;
        // Recreates plots only for types in the cache: each cached name is matched against every
        // section and row of the GetData tables.
        if (cacheClassType.size() > 0) {
            for (String obj : cacheClassType){
                for (int i=0;i<gd.tableTechPlotNumberOfSection;i++){
                    int count = gd.tableTechPlotNumberOfRow.get(i);
                    for (int j=0;j<count;j++){
                        // key combines section and row
                        int tag = i * 100 + j ;
                        final GetData.SLTechPlotSetting setting = gd.techSettingProperty.get(tag);
                        String classType = setting.techType;
                        if (classType.equals(obj)){
                            try {
                                Class<?> pc = Class.forName("com.gartador.stocktrader.ui.isl.Chart.Plot."+classType);
                                final SLPlot nc;
                                // Only tags 0 to 10, that is rows 0 to 10 of section 0, get the
                                // constructor that takes the main chart; for example tag 3 uses
                                // it, while tag 102 (section 1, row 2) uses the no-argument
                                // constructor.
                                if (tag > 10) {
                                    nc = (SLPlot) pc.newInstance();
                                }else{
                                    nc = (SLPlot) pc.getConstructor(SLChart.class).newInstance(chartVC.mainChart);
                                }
                                nc.setting = gd.techSettingProperty.get(tag);
                                // Plots rebuilt here start with their close button hidden.
                                nc.closeButton.setVisibility(View.INVISIBLE);
                                plotDict.put(classType,nc);
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        }
        // The empty listener makes the menu clickable, so taps on its blank areas are consumed
        // instead of reaching mView, whose click handler dismisses the popup.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.selectMainChart).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.charttypelist).setVisibility(VISIBLE);
                findViewById(R.id.charttypelist).bringToFront();
            }
        });

        // Each of the three chart type items carries the series index as its tag string, which
        // updateMainChartGraphStyle both displays and sends to the controller.
        OnClickListener ml =  new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMainChartGraphStyle(v.getTag().toString());
            }
        };
        findViewById(R.id.charttypeitem0).setOnClickListener(ml);
        findViewById(R.id.charttypeitem1).setOnClickListener(ml);
        findViewById(R.id.charttypeitem2).setOnClickListener(ml);

        findViewById(R.id.selectTechChart).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.techchartView).setVisibility(VISIBLE);
                findViewById(R.id.techchartView).bringToFront();
            }
        });

        OnClickListener backlistener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Depends on the layout: the back control sits three levels inside the panel it
                // hides, so changing that nesting changes which view is hidden.
                RelativeLayout target = (RelativeLayout)v.getParent().getParent().getParent();
                target.setVisibility(GONE);
                findViewById(R.id.parentSelectTechChart).setVisibility(VISIBLE);
            }
        };

        findViewById(R.id.charttypeback).setOnClickListener(backlistener);
        findViewById(R.id.arrow_charttypeback).setOnClickListener(backlistener);
        findViewById(R.id.techcharttypeback).setOnClickListener(backlistener);
        findViewById(R.id.arrow_techcharttypeback).setOnClickListener(backlistener);

        techListView = (LinearLayout)findViewById(R.id.techchartlist);

        clearAllButton = (Button) findViewById(R.id.clearbutton_techchart);
        clearAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every live plot from the chart, then empties both the map and the cache;
                // the rebuilt list then re-adds a null entry for each type.
                for (SLPlot nc: plotDict.values()){
                    if (nc !=null) nc.remove();
                }
                plotDict.clear();
                cacheClassType.clear();
                updateTechMenu();
            }
        });

        findViewById(R.id.closecharttypeview).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressBack();
                chartVC.reloadData();
            }
        });
        // Serves as the full-screen backdrop that popup() places the menu in; a tap that lands on
        // it outside the menu closes the popup.
        mView = new RelativeLayout(mContext);
        mView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressBack();
                InputMethodManager imm=(InputMethodManager) mContext.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            }
        });

        // Shows the style of the series currently set on MainChart; this also passes that index to
        // the controller through receiveHandler.
        updateMainChartGraphStyle(Integer.toString(MainChart.currentSeriesIndex));
    }

    /**
     * Hides the indicator list and fills the adjustment panel with a header and one plus/minus row
     * per period of the given plot.
     */
    private void reloadTechAdjusmentList(final SLPlot plot){

        techTextBoxList = new ArrayList<EditText>();
        findViewById(R.id.parentSelectTechChart).setVisibility(GONE);
        findViewById(R.id.techadjusmentview).setVisibility(VISIBLE);
        findViewById(R.id.techadjusmentview).bringToFront();

        // Consumes taps on the adjustment panel so they do not fall through to the views beneath
        // it.
        findViewById(R.id.techadjusmentview).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        LinearLayout rootView = (LinearLayout)findViewById(R.id.techadjusmentviewlist);
        rootView.removeAllViews();
        LayoutInflater lm = (LayoutInflater)getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout headerview = (RelativeLayout)(lm.inflate(R.layout.view_techchart_headeritem,this,false));
        ((TextView)(headerview.findViewById(R.id.textlabel_techchart_headeritem))).setText(plot.setting.mainTitle);
        rootView.addView(headerview);
        for (int i=0;i<plot.setting.periodList.size();i++){
            RelativeLayout config = (RelativeLayout)(lm.inflate(R.layout.view_techchartadjusment_item, this, false));
            final SLPlusMinusTextView opCurrentValueText = (SLPlusMinusTextView)config.findViewById(R.id.op_techchartadjusment);
            opCurrentValueText.setIncrementUnit(1d);
            opCurrentValueText.editText.setBackgroundResource(R.color.colorPlusMinusClearBg);
            techTextBoxList.add(opCurrentValueText.editText);

            final int itemIndex = i;
            // The upper limit for this period; each handler below clamps to between 2 and this
            // value.
            final int maxValue = plot.setting.maxList.get(itemIndex);
            opCurrentValueText.setButtonListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gives the box focus, so that leaving it later runs the focus-loss handler
                    // that rewrites its text.
                    if (!opCurrentValueText.editText.hasFocus()) opCurrentValueText.editText.requestFocus();
                    // Rules shared by all three handlers: empty text leaves the default 2;
                    // otherwise commas are stripped and the number parsed, values below 2 become
                    // 2, values above the maximum become the maximum, and text that fails to parse
                    // becomes 2. For example "1,500" with a maximum of 200 gives 200, and "1"
                    // gives 2.
                    int value = 2;
                    try {
                        if (opCurrentValueText.editText.getText().toString().length() > 0) {
                            value = Integer.valueOf(opCurrentValueText.editText.getText().toString().replace(",", ""));
                            if (value >= 2) {
                                if (value > maxValue) value = maxValue;
                            }else{
                                value = 2;
                            }
                        }
                    }catch (Exception ex){
                        value = 2;
                    }
                    // Writes the clamped value into the plot's own setting, which updateTechMenu
                    // later shows in its period summary.
                    plot.setting.periodList.set(itemIndex,value);
                    opCurrentValueText.editText.setText(String.valueOf(value));
                    RelativeLayout layout = (RelativeLayout)opCurrentValueText.getParent();
                    ((TextView)layout.findViewById(R.id.value_techchartadjusment)).setText(String.valueOf(value));
                }
            });
            opCurrentValueText.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Runs only when the box loses focus: the typed text is replaced with its
                    // clamped value.
                    if (!hasFocus) {
                        int value = 2;
                        EditText et = (EditText) v;
                        try {
                            if (et.getText().toString().length() > 0) {
                                value = Integer.valueOf(et.getText().toString().replace(",", ""));
                                if (value >= 2) {
                                    if (value > maxValue) value = maxValue;
                                }else{
                                    value = 2;
                                }
                            }
                        }catch (Exception ex){
                            value = 2;
                        }
                        plot.setting.periodList.set(itemIndex,value);
                        opCurrentValueText.editText.setText(String.valueOf(value));
                        RelativeLayout layout = (RelativeLayout)opCurrentValueText.getParent();
                        ((TextView)layout.findViewById(R.id.value_techchartadjusment)).setText(String.valueOf(value));
                    }
                }
            });

            opCurrentValueText.setTextListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Unlike the other two handlers, this one updates the stored period and its
                    // value label but leaves the edit text alone, so typing is not overwritten
                    // mid-entry.
                    int value = 2;
                    try {
                        if (s.toString().length() > 0) {
                            value = Integer.valueOf(s.toString().replace(",", ""));
                            if (value >= 2) {
                                if (value > maxValue) value = maxValue;
                            }else{
                                value = 2;
                            }
                        }
                    }catch (Exception ex){
                        value = 2;
                    }
                    plot.setting.periodList.set(itemIndex,value);
                    RelativeLayout layout = (RelativeLayout)opCurrentValueText.getParent();
                    ((TextView)layout.findViewById(R.id.value_techchartadjusment)).setText(String.valueOf(value));
                }
            });

            ((TextView)config.findViewById(R.id.textlabel_techchartadjusment_item)).setText(plot.setting.titleList.get(i));
            ((TextView)config.findViewById(R.id.value_techchartadjusment)).setText(plot.setting.periodList.get(i).toString());
            // Starts each box at the period currently stored in the plot's setting.
            opCurrentValueText.editText.setText(plot.setting.periodList.get(i).toString());
            rootView.addView(config);
        }

        ((Button)findViewById(R.id.reset_techchart)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts each period back to its initial value, then calls the focus-loss handler
                // directly with false so the value is clamped and stored without focus having to
                // move.
                for (int i=0;i< plot.setting.periodList.size();i++) {
                    techTextBoxList.get(i).setText(String.valueOf(plot.setting.initList.get(i)));
                    techTextBoxList.get(i).getOnFocusChangeListener().onFocusChange(techTextBoxList.get(i),false);
                }
            }
        });

        ((Button)findViewById(R.id.adjusmentcharttypeback)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the indicator list and rebuilds it, so each row's period summary
                // shows the edited values.
                RelativeLayout target = (RelativeLayout)v.getParent().getParent().getParent();
                target.setVisibility(GONE);
                findViewById(R.id.techchartView).setVisibility(VISIBLE);
                findViewById(R.id.techchartView).bringToFront();
                updateTechMenu();
            }
        });
    }

    /**
     * Closes the popup if one was ever created; the dismiss listener then reloads the chart data.
     */
    public void hide(){
        if (popupWindow != null) popupWindow.dismiss();
    }

    public boolean isShowing(){
        return (popupWindow != null && popupWindow.isShowing());
    }

    /**
     * Returns true only when an open popup was closed, so a caller handling the back key knows
     * whether this menu used it.
     */
    public boolean onPressBack(){
        if (popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
            return true;
        }
        return false;
    }

    public void popup(){
        // Closes an already open popup before it is shown again.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // The window is built only once: the menu is added to mView on this first call alone, and
        // the top margin below the chart setting button is measured only then.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);
            // Together with focusability, the background lets taps outside the window close it.
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.colorDrawerScrim));
            popupWindow.setOutsideTouchable(true);

            // Every way of closing the popup, including hide() and onPressBack(), ends in a data
            // reload.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
                @Override
                public void onDismiss() {
                    chartVC.reloadData();
                }});

            RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            int[] globalPos = new int[2];
            WatchListItem.getInstance().getActivity().findViewById(R.id.chartsetting).getLocationInWindow(globalPos);
            // place the menu just below the chart setting button
            mParams.topMargin = globalPos[1] + WatchListItem.getInstance().getActivity().findViewById(R.id.chartsetting).getHeight();
            mView.addView(this, mParams);
        }
        // Allows the soft keyboard to appear while the period boxes are edited.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // The window fills the screen from the origin; the menu itself sits lower because of the
        // top margin set on first creation.
        popupWindow.showAtLocation((View) WatchListItem.getInstance().getActivity().findViewById(R.id.chartsetting), Gravity.NO_GRAVITY, 0,0);
        // Each opening starts on the chart type panel.
        findViewById(R.id.charttypeView).setVisibility(VISIBLE);
        findViewById(R.id.charttypeView).bringToFront();
    }

    /**
     * Shows the clear button only when at least one map entry is a live plot.
     */
    public void updateClearButton(){
        clearAllButton.setVisibility(GONE);
        for (SLPlot nc : plotDict.values()){
            if (nc != null) clearAllButton.setVisibility(VISIBLE);
        }
    }

    /**
     * The tag is a string series index. It finds the TextView carrying that tag to read the label,
     * hides all three arrows, closes the type list, sends the parsed index to the controller, and
     * then shows the second child of the chosen item's parent as its arrow.
     */
    public void updateMainChartGraphStyle(String tag){
        String newType;
        newType = ((TextView)findViewWithTag(tag)).getText().toString();

        findViewById(R.id.charttypearrow0).setVisibility(INVISIBLE);
        findViewById(R.id.charttypearrow1).setVisibility(INVISIBLE);
        findViewById(R.id.charttypearrow2).setVisibility(INVISIBLE);

        ((TextView)findViewById(R.id.currentMainChartType)).setText(newType);
        findViewById(R.id.charttypelist).setVisibility(INVISIBLE);
        findViewById(R.id.charttypeView).setVisibility(VISIBLE);

        chartVC.receiveHandler(Integer.valueOf(tag));
        ((ViewGroup)findViewWithTag(tag).getParent()).getChildAt(1).setVisibility(VISIBLE);
    }

    public void updateTechMenu(){

        // Clearing and every later addView are posted to the main handler and run in posting
        // order, so the old rows are removed before the new ones are added, while inflation
        // happens on the calling thread.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                techListView.removeAllViews();
            }
        });

        LayoutInflater lm = (LayoutInflater)WatchListItem.getInstance().getAppContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

        for (int i=0;i<gd.tableTechPlotNumberOfSection;i++){
            int count = gd.tableTechPlotNumberOfRow.get(i);
            final String sectionTitle = gd.tableTechHeaderTitle.get(i);
            // Sections with no rows get no header.
            if (count >0) {
                final RelativeLayout headerview = (RelativeLayout) (lm.inflate(R.layout.view_techchart_headeritem, this, false));
                ((TextView) (headerview.findViewById(R.id.textlabel_techchart_headeritem))).setText(sectionTitle);
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        techListView.addView(headerview);
                    }
                });
            }
            for (int j=0;j<count;j++) {
                final RelativeLayout item = (RelativeLayout)(lm.inflate(R.layout.view_techchart_item,this,false));
                final ImageView checkitem = (ImageView)item.findViewById(R.id.chkbox_techchart);
                final ImageButton settingitem = (ImageButton)item.findViewById(R.id.setting_techchart_btn);
                final int tag = i * 100 + j ;
                GetData.SLTechPlotSetting setting = gd.techSettingProperty.get(tag);
                final String classType = setting.techType;
                // For an active indicator the row shows the live plot's setting, which may hold
                // edited periods, instead of the default one from GetData.
                if (plotDict.containsKey(classType) && plotDict.get(classType) != null){
                    checkitem.setImageResource(R.drawable.tick_selected);
                    settingitem.setVisibility(VISIBLE);
                    findViewById(R.id.clearbutton_techchart).setVisibility(VISIBLE);
                    setting = plotDict.get(classType).setting;
                }else{
                    // Registers every listed type in the map, with null meaning off.
                    plotDict.put(classType,null);
                }

                ((TextView)(item.findViewById(R.id.textlabel_techchart_item))).setText(setting.mainTitle);
                // Builds the period summary: periods 12, 26 and 9 give "(12,26,9," and removing
                // the last character and adding ")" gives "(12,26,9)". With no periods, "(" is cut
                // to "" and the result is ")".
                String para = "(";
                for (int k = 0 ; k < setting.periodList.size() ; k++){
                    para += setting.periodList.get(k).toString() + ",";
                }
                para = para.substring(0,para.length() -1 );
                para += ")";

                ((TextView)(item.findViewById(R.id.detailtextlabel_techchart_item))).setText(para);

                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Toggle: an active plot is removed from the cache and the chart and set
                        // back to null; otherwise the type is cached and a plot is created
                        // reflectively by the same tag rule as in the constructor.
                        if (plotDict.containsKey(classType) && plotDict.get(classType) != null){
                            cacheClassType.remove(classType);
                            plotDict.get(classType).remove();
                            plotDict.put(classType,null);
                            checkitem.setImageResource(R.drawable.tick_unselected);
                            settingitem.setVisibility(GONE);
                        }else{
                            try {
                                cacheClassType.add(classType);
                                Class<?> pc = Class.forName("com.gartador.stocktrader.ui.isl.Chart.Plot."+classType);
                                final SLPlot nc;
                                if (tag > 10) {
                                    nc = (SLPlot) pc.newInstance();
                                }else{
                                    nc = (SLPlot) pc.getConstructor(SLChart.class).newInstance(chartVC.mainChart);
                                }
                                // A newly switched-on plot starts from the default setting stored
                                // for its tag.
                                nc.setting = gd.techSettingProperty.get(tag);
                                plotDict.put(classType,nc);
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            checkitem.setImageResource(R.drawable.tick_selected);
                            settingitem.setVisibility(VISIBLE);
                        }
                        updateClearButton();
                    }
                });

                // Opens the adjustment panel for this type's current map entry.
                settingitem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findViewById(R.id.techchartView).setVisibility(INVISIBLE);
                        reloadTechAdjusmentList(plotDict.get(classType));
                    }
                });
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        techListView.addView(item);
                    }
                });
            }
        }
        // Runs straight away, not through the handler, so the clear button reflects the map as it
        // stands after the loop.
        updateClearButton();
    }

}
