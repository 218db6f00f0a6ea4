/*
 * Shows one mail opened from the mailbox: its subject rendered as HTML, its date as plain text,
 * and its body in a scrolling view. The body comes from the server with HTML entities escaped. It
 * is unescaped, its list tags are converted by Utility.convertHtmlLists, and it is rendered with
 * ListTagHandler. selectedMail must be set before the view is created, as SLAcctMailboxContainer
 * does before adding this fragment.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gartador.stocktrader.ui.entity.AcctMail;
import com.gartador.stocktrader.ui.utils.BackPressListener;
import com.gartador.stocktrader.ui.utils.ListTagHandler;

import app.core.Utility;
import app.ui.table.BaseFragment;

import org.apache.commons.lang3.StringEscapeUtils;

import sg.com.utrade.androidapp.R;

public class SLAcctMailboxDetailVC extends BaseFragment implements BackPressListener {

    private TextView tvSubject;
    private TextView tvDate;
    private TextView tvMassage;
    private Button buttonClose;
    protected AcctMail selectedMail;

    public SLAcctMailboxDetailVC() {
        TAG = "ACCT MAILBOX DETAIL";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_slacct_mailbox_detail;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        tvSubject = view.findViewById(R.id.mail_detail_tv_subjectValue);
        tvSubject.setText(Html.fromHtml(selectedMail.getSubject()));
        tvDate = view.findViewById(R.id.mail_detail_tv_dateValue);
        tvDate.setText(selectedMail.getLastAmendDate());
        tvMassage = view.findViewById(R.id.mail_detail_tv_messageValue);
        tvMassage.setMovementMethod(new ScrollingMovementMethod());

        // Unescaping first turns entity-encoded markup back into real tags, so Html.fromHtml
        // renders them instead of showing them as text.
        String htmlData = StringEscapeUtils.unescapeHtml4(selectedMail.getMsgBody());
        String htmlFormattedData = Utility.convertHtmlLists(htmlData);
        // On API level 24 and above, Html.fromHtml requires a mode flag; the legacy mode is used
        // on both paths.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            tvMassage.setText(Html.fromHtml(htmlFormattedData, Html.FROM_HTML_MODE_LEGACY, null, new ListTagHandler()));
        } else {
            tvMassage.setText(Html.fromHtml(htmlFormattedData, null, new ListTagHandler()));
        }

        buttonClose = view.findViewById(R.id.mail_detail_button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeFromFragment();
            }
        });

        return view;
    }

    @Override
    public boolean onBackPressed() {
        removeFromFragment();
        return true;
    }
}
