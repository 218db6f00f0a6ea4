/*
 * Shows the secure token authentication result. Its continue button either finishes the hosting
 * activity, when that activity's intent carries isFromTouchIDReg set to true, or opens Login with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.gartador.stocktrader.ui.isl.main.secureToken;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gartador.stocktrader.ui.isl.main.Login;

import sg.com.utrade.androidapp.R;

public class SLSecureTokenAuthResult extends Fragment{

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View myInflatedView = inflater.inflate(R.layout.fragment_securetoken_auth_result, container, false);
        myInflatedView.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A missing extras bundle and a flag that is absent or false both lead back to
                // Login.
                if(getActivity().getIntent().getExtras() != null) {
                    if(getActivity().getIntent().getExtras().getBoolean("isFromTouchIDReg")) {
                        getActivity().finish();
                    } else {
                        returnToLogin();
                    }
                } else {
                    returnToLogin();
                }
            }
        });

        return myInflatedView;
    }

    /**
     * CLEAR_TOP finishes any activities above an existing Login in the task instead of stacking
     * another Login on top of them.
     */
    private void returnToLogin() {
        Intent intent = new Intent(getContext(), Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
