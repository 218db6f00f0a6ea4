/*
 * Shows a six-position time-based code from OtpGenerator and a square countdown of the seconds
 * left in the current 30-second window. onResume calls setup, which works out the time left from
 * the wall clock, builds a new progress view and shows the first code. OTPTimer then ticks every
 * second. onPause and onDestroy cancel the timer and remove the progress view, so each resume
 * starts again from the clock. timeLeft, progress and unixTime are shared between setup and the
 * tick.
 */
package com.gartador.stocktrader.ui.isl.main.secureToken;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.gartador.stocktrader.ui.utils.SquareProgressView;

import app.core.OtpGenerator;

import java.util.Timer;
import java.util.TimerTask;

import sg.com.utrade.androidapp.R;

/**
 * Generate secure token code and show the time left until it changes.
 *
 */
public class SLSecureTokenDigitalTokenGenerator extends Fragment {

    private static String TAG = "SecureTokenOTPGen";
    OtpGenerator otpGeneratorWrapper;

    Timer timer;
    long timeLeft;
    int duration;
    int progress;
    int progressUnit;
    long unixTime;

    SquareProgressView progressBar;
    TextView timeTextView, otpTextView;

    View view;
    RelativeLayout progressBarLayout;

    /**
     * Must run before OTPTimer, which depends on timeLeft and on the progress bar created here.
     */
    public void setup() {
        otpGeneratorWrapper.initialize();

        progressBar = new SquareProgressView(getContext());
        unixTime = System.currentTimeMillis() / 1000L;
        duration = 30;
        // Example: epoch seconds ending with a remainder of 12 mod 30 give timeLeft 18; the range
        // is 1 to 30, never 0.
        timeLeft = duration - (unixTime % duration);

        // Integer division gives 1 only when timeLeft is 30 and 0 otherwise, so progressUnit is 0
        // or 100.
        progress = (int) timeLeft / duration;
        progressUnit = 100 - (progress * 100);

        progressBar.setMax(duration);
        progressBarLayout.addView(progressBar.getView());

        // The code is computed from the same second used for timeLeft, so the countdown and the
        // code cover the same window.
        String code = otpGeneratorWrapper.generateCode(unixTime);

        // An empty code leaves the previous text on screen.
        if (!code.equals("")) {
            String otp = formatOTPString(code);
            otpTextView.setText(otp);
        }

        progressBar.setLabel(String.valueOf(timeLeft));

    }

    public String formatOTPString(String src) {
        // Keeps the first and last three characters, separated by two spaces: "123456" becomes
        // "123  456"; fewer than three characters would throw.
        return String.format("%s  %s", src.substring(0, 3), src.substring(src.length() - 3));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_securetoken_digitaltoken, container, false);
        otpTextView = view.findViewById(R.id.txt_digital_token);
        otpGeneratorWrapper = new OtpGenerator(view.getContext());
        progressBarLayout = view.findViewById(R.id.view_progress);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer and view come from onResume, so this repeats the onPause cleanup; cancelling a
        // Timer twice has no effect.
        timer.cancel();
        progressBarLayout.removeView(progressBar.getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        timer.cancel();
        // Removing the view here prevents the next setup from stacking a second progress bar in
        // the layout.
        progressBarLayout.removeView(progressBar.getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        setup();
        OTPTimer();
    }

    public void OTPTimer() {
        timer = new Timer();

        // With 1 second left, the first tick reaches the boundary and generates the next code.
        if (timeLeft == 0) {
            timeLeft = duration;
        }

        // Ticks run every second after a one-second delay on the Timer thread and post their work
        // to the main thread, where timeLeft and progress change and the UI reads them.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(
                        new Runnable() {
                            public void run() {
                                progress = progress - progressUnit;
                                timeLeft = timeLeft - 1;

                                if (timeLeft == 0) {
                                    progressBar.setLabel(String.valueOf(duration));
                                } else {
                                    progressBar.setLabel(String.valueOf(timeLeft));
                                }

                                // Example: timeLeft dropping from 18 to 17 draws 13 of the maximum
                                // 30.
                                progressBar.setProgress(duration - timeLeft);

                                // At the window edge the label shows 30, the bar is reset to 0,
                                // and a new code is made from the current clock.
                                if (timeLeft == 0) {
                                    timeLeft = duration;
                                    progress = 0;
                                    unixTime = System.currentTimeMillis() / 1000L;
                                    progressBar.setProgress(progress);

                                    String code = otpGeneratorWrapper.generateCode(unixTime);

                                    if (!code.equals("")) {
                                        String otp = formatOTPString(code);
                                        otpTextView.setText(otp);
                                    }
                                }

                            }
                        });
            }
        }, 1000, 1000);

    }
}
