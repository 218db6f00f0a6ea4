/*
 * Fragment for one pager page that lays out its indices side by side as IndiceView cards, using
 * the list and width handed in by setupIndiceView before its view is created.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.gartador.stocktrader.ui.entity.Indice;

import app.ui.table.IndiceView;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class SLDashboardIndicePageController extends Fragment {

    private ArrayList<Indice> indiceArray;
    /**
     * Pager width in pixels, used to size the cards; it stays 0 until setupIndiceView is called.
     */
    private float containerWidth = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_dashboard_indice_page_controller, container, false);
        // An instance that never received setupIndiceView inflates an empty page.
        if (indiceArray != null) {
            LinearLayout pageLayout = v.findViewById(R.id.indice_page_controller);
            // Each card takes 48% of the width with a 1% margin on each side. For a 1000px pager a
            // card is 480px wide with 10px margins, so two cards fill 1000px exactly.
            ViewGroup.MarginLayoutParams indiceParams = new ViewGroup.MarginLayoutParams((int) (containerWidth * 0.96f/2), ViewGroup.LayoutParams.MATCH_PARENT);
            int sMargin = (int) (containerWidth * 0.02f/2);
            indiceParams.setMargins(sMargin, 0, sMargin, 0);
            for (int i = 0; i < indiceArray.size(); i++) {
                pageLayout.addView(new IndiceView(indiceArray.get(i)), indiceParams);
            }
        }
        return v;
    }

    public void setupIndiceView(ArrayList<Indice> array, float width) {
        indiceArray = array;
        containerWidth = width;
    }
}
