/*
 * Binds account mailbox messages to recycler rows, each showing a subject, an HTML-rendered body
 * and the time since last amendment. The adapter keeps the caller's list, so clear empties that
 * same list and refreshes every row. Tapping a row hands its mail to the listener given at
 * construction.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartador.stocktrader.ui.entity.AcctMail;
import com.gartador.stocktrader.ui.utils.ListTagHandler;

import app.core.Utility;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

import sg.com.utrade.androidapp.R;

class MailboxAdapter extends RecyclerView.Adapter<MailboxAdapter.ViewHolder> {
    private static String TAG = "ACCT MAILBOX";
    /**
     * Held by reference from the caller; clear() removes items from it directly.
     */
    private ArrayList<AcctMail> mails;
    private OnItemClickListener listener;

    public MailboxAdapter(ArrayList<AcctMail> mails, OnItemClickListener listener) {
        this.mails = mails;
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(AcctMail item);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_slacct_mailbox_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mails.get(position), listener);
    }

    public void clear() {
        mails.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mails.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvSubject;
        public TextView tvLastAmendDate;
        public TextView tvMessage;

        public ViewHolder(View itemView) {
            super(itemView);

            tvSubject = itemView.findViewById(R.id.mail_tv_subject);
            tvLastAmendDate = itemView.findViewById(R.id.mail_tv_lastAmendDate);
            tvMessage = itemView.findViewById(R.id.mail_tv_message);
        }

        /**
         * Rebinds every field and the click listener on each call, because a holder is reused for
         * other positions.
         */
        public void bind(final AcctMail mail, final OnItemClickListener listener) {
            tvSubject.setText(mail.getSubject());

            // The body is HTML-unescaped first, then passed through convertHtmlLists, then
            // rendered with ListTagHandler handling list tags.
            String NewsSummary = Utility.convertHtmlLists(StringEscapeUtils.unescapeHtml4(mail.getMsgBody()));
            // The flags form of Html.fromHtml exists only from API 24; older versions use the
            // three-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                tvMessage.setText(Html.fromHtml(NewsSummary, Html.FROM_HTML_MODE_LEGACY, null, new ListTagHandler()));
            } else {
                tvMessage.setText(Html.fromHtml(NewsSummary, null, new ListTagHandler()));
            }

            // An invalid date clears the text view.
            if (Utility.getInstance().isValidDate(mail.getLastAmendDate())) {
                // timeAgo receives the parsed amendment date in milliseconds.
                tvLastAmendDate.setText(Utility.getInstance().timeAgo(Utility.getInstance().parseDate(mail.getLastAmendDate()).getTime()));
            } else {
                tvLastAmendDate.setText("");
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(mail);
                }
            });
        }
    }
}
