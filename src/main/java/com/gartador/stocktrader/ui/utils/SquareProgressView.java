/*
 * Inflates a square progress layout and drives its four ProgressBars and one TextView from a
 * single float progress measured against a shared max. setMax pushes the same max to the field and
 * to all four bars. setProgress stores the value and calls updateBars, which splits the range into
 * four equal quarters, one per bar. setMax does not redraw, so the bars reflect a new max only on
 * the next setProgress or updateBars call. The caller places the root returned by getView into its
 * own hierarchy.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sg.com.utrade.androidapp.R;

public class SquareProgressView {

    View view;
    float progress = 0;
    int max = 100;
    TextView textView;
    String label;
    ProgressBar progressBar1;
    ProgressBar progressBar2;
    ProgressBar progressBar3;
    ProgressBar progressBar4;

    public SquareProgressView(Context context) {

        // The layout is inflated with no parent, so it stays detached until a caller adds the
        // result of getView somewhere.
        view = LayoutInflater.from(context).inflate(R.layout.view_square_progress, null);

        RelativeLayout addView = (RelativeLayout)view.findViewById(R.id.dp_addView);
        textView = (TextView)view.findViewById(R.id.dp_text);
        progressBar1 = (ProgressBar)view.findViewById(R.id.dp_progress1);
        progressBar2 = (ProgressBar)view.findViewById(R.id.dp_progress2);
        progressBar3 = (ProgressBar)view.findViewById(R.id.dp_progress3);
        progressBar4 = (ProgressBar)view.findViewById(R.id.dp_progress4);
    }

    public View getView() {
        return view;
    }

    public void setMax(int max) {

        this.max = max;
        progressBar1.setMax(max);
        progressBar2.setMax(max);
        progressBar3.setMax(max);
        progressBar4.setMax(max);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        updateBars();
    }

    public void setLabel(String label) {
        this.label = label;
        textView.setText(this.label + "\nsecs");
    }

    // Each of the four bars covers one quarter of the total progress, filled in turn.
    public void updateBars() {

        // Multiplying progress by four spreads each quarter over a bar's full 0..max range. For
        // example, max 100 and progress 60 give a ratio of 0.6, so bars one and two are full, bar
        // three gets 240 - 200 = 40 and bar four gets 0.
        if ((double) progress / max < 0.25) {
            progressBar1.setProgress((int)(progress * 4));
            progressBar2.setProgress(0);
            progressBar3.setProgress(0);
            progressBar4.setProgress(0);
        } else {

            progressBar1.setProgress(max);
            if ((double) progress / max < 0.5) {
                progressBar2.setProgress((int) (progress * 4 - max));

                progressBar3.setProgress(0);
                progressBar4.setProgress(0);

            } else {

                progressBar2.setProgress(max);

                if ((double) progress / max < 0.75) {

                    progressBar3.setProgress((int) (progress * 4 - max * 2));
                    progressBar4.setProgress(0);

                } else {

                    progressBar3.setProgress(max);
                    progressBar4.setProgress((int) (progress * 4 - max * 3));
                }
            }
        }
    }
}
