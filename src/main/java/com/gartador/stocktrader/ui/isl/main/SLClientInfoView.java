/*
 * Shows a client's login ID, name and IC number, with a drop-down of the accounts under that
 * login. Callers must call setSelectedClient, and setListenerAccount if the OK button should act,
 * before the view is created, because onCreateView reads both once. The drop-down lists the
 * selected client's account first, then each other account in the stored client list that has the
 * same login ID. getSelectedAccount later maps the chosen entry back to a Client.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.ui.table.BaseFragment;

import com.gartador.stocktrader.ui.entity.Client;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class SLClientInfoView extends BaseFragment {

    private TextView       clientLoginID,
                           clientName,
                           clientICNo;

    private Button         clientInfoOk;
    private PopupSpinner   otherAccountsView;

    private ArrayList<String> accountsList = new ArrayList<>();
    private String selectedAccountNo;

    private Client selectedClient;
    private ArrayList<Client> clientList = new ArrayList<>();

    private View.OnClickListener listenerAccount;

    public SLClientInfoView() {
        super();
        clientList = SLEnvironment.getInstance().getUserSettings().getClientList();
    }

    /**
     * Takes the text before the first space of the chosen entry as the user ID, so "12345 (Cash)"
     * gives "12345". The whole list is scanned and the last client with that user ID wins. With no
     * match, the previously selected client is returned.
     */
    public Client getSelectedAccount() {
        String accountNo = otherAccountsView.getSelectedItem();
        String[] list = accountNo.split(" ");
        selectedAccountNo = list[0];

        for (int i = 0; i < clientList.size(); i++)
        {
            if (clientList.get(i).getAccount().getUserId().equals(selectedAccountNo))
            {
                selectedClient = clientList.get(i);
            }
        }

        return selectedClient;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.view_clientinfo;
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        clientLoginID = (TextView) rootView.findViewById(R.id.client_login_detail);
        clientName = (TextView) rootView.findViewById(R.id.client_name_detail);
        clientICNo = (TextView) rootView.findViewById(R.id.client_icno_detail);
        clientInfoOk = (Button) rootView.findViewById(R.id.client_info_ok);

        //account no & type
        accountsList.clear();
        // The selected client's own account is always the first entry in the drop-down list.
        accountsList.add(selectedClient.getAccount().getUserId() + " (" + selectedClient.getAccount().getName() + ")");

        for (int i = 0; i < clientList.size(); i++)
        {
            // A matching login ID with a different user ID adds a sibling account and skips the
            // one already added above.
            if (selectedClient.getLoginID().equals(clientList.get(i).getLoginID()) && !selectedClient.getAccount().getUserId().equals(clientList.get(i).getAccount().getUserId()))
            {
                accountsList.add(clientList.get(i).getAccount().getUserId() + " (" + clientList.get(i).getAccount().getName() + ")");
            }
        }

        String[] accounts = new String[accountsList.size()];
        accounts = accountsList.toArray(accounts);
        otherAccountsView = new PopupSpinner((ToggleButton) rootView.findViewById(R.id.client_account_list), accounts, PopupSpinner.PopupDirection.Down);
        otherAccountsView.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int index) {

            }
        });

        clientLoginID.setText(selectedClient.getLoginID());
        clientName.setText(selectedClient.getName());
        clientICNo.setText(selectedClient.getIcNo());
        // The listener is bound here, so calling setListenerAccount after the view is created does
        // not change this button.
        clientInfoOk.setOnClickListener(listenerAccount);

        return rootView;
    }

    public void setListenerAccount(View.OnClickListener listenerAccount) {
        this.listenerAccount = listenerAccount;
    }

    public void setSelectedClient(Client selectedClient) {
        this.selectedClient = selectedClient;
    }
}
