/*
 * Provides a client search box that filters the user's clients as text is typed and shows the
 * matches in a full-screen popup placed below or beside the field. setup must run first, because
 * it creates the field, result view, adapter and listeners that every other method uses. With
 * local search on, one or two typed characters filter the cached client list by the chosen
 * criteria. Longer text, or any text when local search is off, waits for the keyboard search
 * action, which fetches a client list through CounterCache and then lists the user settings'
 * linked clients. matchedClients is the one list shared by the local filters, the remote results
 * and every adapter update, and searchActive records whether that list reflects a finished search.
 */
package com.gartador.stocktrader.ui.isl.Search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartador.stocktrader.ui.entity.Client;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.CounterCache;
import app.core.Utility;

import com.gartador.stocktrader.ui.utils.Callback;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLSearchClientController extends RelativeLayout implements PopupWindow.OnDismissListener {

    public enum PopupDirection {
        Down,
        Right
    }

    /**
     * Fields a client can be searched by. code is the number sent as the crit request parameter,
     * and labelResId is the localized label used to match the label selected in the result view.
     */
    public enum SearchCriteria {
        ACNo(0, R.string.dropdownlist_account),
        LoginID(1, R.string.dropdownlist_loginid),
        NAME(2, R.string.dropdownlist_name),
        ICNo(3, R.string.dropdownlist_icno);
        
        private int code;
        private int labelResId;
        
        SearchCriteria(int code, int labelResId) {
            this.code = code;
            this.labelResId = labelResId;
        }

        /**
         * Maps a numeric code to its localized label by a linear scan; an unknown code, such as 7,
         * falls back to the account label.
         */
        public static String getLabelForCode(Context context, int code) {
            for (SearchCriteria criteria : values()) {
                if (criteria.code == code) {
                    return context.getString(criteria.labelResId);
                }
            }
            return context.getString(ACNo.labelResId); 
        }
        
        /**
         * Reverse of getLabelForCode: compares the label with each constant's localized string and
         * returns the first match, or ACNo when none matches, so an empty or unknown label
         * searches by account.
         */
        public static SearchCriteria fromLabel(Context context, String label) {
            SearchCriteria result = SearchCriteria.ACNo;
            for (SearchCriteria criteria : values()) {
                if (context.getString(criteria.labelResId).equals(label)) {
                    result = criteria;
                    break;
                }
            }
            return result;
        }
        
    }
    
    /**
     * Handed to the result adapter in setup; this class never calls it itself.
     */
    public interface ClientSelectListener {
        public void getValue(Client client);
    }
    private Context context;
    private PopupWindow popupWindow;

    /**
     * Current matches. The local filters append to it, so every search path clears it first, and
     * this same list is passed to the adapter on each update.
     */
    ArrayList<Client> matchedClients = new ArrayList<Client>();
    private ExchangeFilterView resultView;
    private ClientSearchAdapter resultAdapter;
    
    private EditText searchField;
    /**
     * Reused across remote queries: each query overwrites the crit and search keys before the
     * fetch.
     */
    protected Map<String,String> searchParams = new HashMap<>();

    private SearchCriteria searchCriteria;
    
    private RelativeLayout popupContainer;

    private PopupDirection popupDirection;
    
    /**
     * Client chosen by a local search. When set, a tap outside the results puts its user ID back
     * into the field.
     */
    public Client localSearchedClient;
    
    /**
     * True while the list reflects a completed search, either a local filter or a remote query. It
     * is set false when longer text is waiting for the search key or, with local search off, just
     * before the text changes; updateHint picks its message from it.
     */
    private boolean searchActive;
    
    public SLSearchClientController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Case-insensitive prefix match on the account user ID, appended without clearing; for example
     * "ab" matches "ABC123" but not "XAB".
     */
    private void searchByAccount(String text) {
        ArrayList<Client> clients = SLEnvironment.getInstance().getUserSettings().getClientList();
        for (int i = 0; i < clients.size(); i++) {
            if (clients.get(i).getAccount().getUserId().toLowerCase().startsWith(text.toLowerCase())) {
                matchedClients.add(clients.get(i));
            }
        }
    }

    private void searchByIcNo(String text) {
        ArrayList<Client> clients = SLEnvironment.getInstance().getUserSettings().getClientList();
        for (int i = 0; i < clients.size(); i++) {
            if (clients.get(i).getIcNo().toLowerCase().startsWith(text.toLowerCase())) {
                matchedClients.add(clients.get(i));
            }
        }
    }

    private void searchByLoginId(String text) {
        ArrayList<Client> clients = SLEnvironment.getInstance().getUserSettings().getClientList();
        for (int i = 0; i < clients.size(); i++) {
            if (clients.get(i).getLoginID().toLowerCase().startsWith(text.toLowerCase())) {
                matchedClients.add(clients.get(i));
            }
        }
    }

    /**
     * One character matches only names that start with it, while two or more match anywhere in the
     * name. For example "a" matches "Alan" but not "Tan", and "an" matches both.
     */
    private void searchByName(String text) {
        ArrayList<Client> clients = SLEnvironment.getInstance().getUserSettings().getClientList();
        if(text.length() == 1) {
            for (int i = 0; i < clients.size(); i++) {
                if (clients.get(i).getName().toLowerCase().startsWith(text.toLowerCase())) {
                    matchedClients.add(clients.get(i));
                }
            }
        }else {
            for (int i = 0; i < clients.size(); i++) {
                if (clients.get(i).getName().toLowerCase().contains(text.toLowerCase())) {
                    matchedClients.add(clients.get(i));
                }
            }
        }
    }

    /**
     * Dispatches to one filter by the current criteria; any value not listed falls back to account
     * search.
     */
    private void searchByCriteria(String text){
        switch (searchCriteria){
            case ICNo:
                searchByIcNo(text);
                break;
            case ACNo:
                searchByAccount(text);
                break;
            case LoginID:
                searchByLoginId(text);
                break;
            case NAME:
                searchByName(text);
                break;
            default:
                searchByAccount(text);
                break;
        }
    }
    
    /**
     * Chooses the message under the field from searchActive, the match count, the local-search
     * setting and the text length. With local search off and at most two characters, the warning
     * is shown at size 12 instead of 14. During an active search that has matches, the message is
     * hidden.
     */
    private void updateHint() {
        
        resultView.searchInstructText.setTextSize(14);
        
        if (matchedClients.size() == 0 && searchActive) {
            resultView.searchInstructText.setText(R.string.SEARCH_NO_RESULT);
            resultView.searchInstructText.setVisibility(View.VISIBLE);
        } else if (!searchActive && SLEnvironment.getInstance().getUserSettings().isLocalClientSearch()) {
            if(searchField.getText().length() > 2){
                resultView.searchInstructText.setText(R.string.SEARCH_HINT);
                resultView.searchInstructText.setVisibility(View.VISIBLE);
            }
        } else if(!searchActive && !SLEnvironment.getInstance().getUserSettings().isLocalClientSearch()){
            if(searchField.getText().length() > 2){
                resultView.searchInstructText.setText(R.string.SEARCH_HINT);
                resultView.searchInstructText.setVisibility(View.VISIBLE);
            }else{
                resultView.searchInstructText.setText(R.string.SEARCH_WARNING);
                resultView.searchInstructText.setTextSize(12);
                resultView.searchInstructText.setVisibility(View.VISIBLE);
            }
        } else if (matchedClients.size() != 0) {
            resultView.searchInstructText.setVisibility(View.INVISIBLE);
        }
        // After an active search of three or more characters, the count is shown only when the
        // number of matches equals the order limit from user settings, for example 50 matches
        // against a limit of 50; otherwise it is hidden.
        if (searchField.getText().length() > 2 && searchActive) {
            if (matchedClients.size() == SLEnvironment.getInstance().getUserSettings().getOrderLimit()) {
                resultView.showResultCount();
            }else {
                resultView.hideResultCount();
            }
        }

    }

    /**
     * The result view is made visible only when local search is on or a search has run; otherwise
     * its visibility is left unchanged. The popup fills the screen, so it is shown at 0,0 and
     * positioned by the margins set in showResults.
     */
    private void showPopup() {
        if (SLEnvironment.getInstance().getUserSettings().isLocalClientSearch() || searchActive){
            resultView.setVisibility(View.VISIBLE);
        }
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0);
    }

    public Client getLocalSearchedClient() {
        return localSearchedClient;
    }

    public String getText() {
        return searchField.getText().toString();
    }

    /**
     * Must be called once before the field is used, and returns without doing anything if no
     * context was stored. It starts with account search and searchActive true, builds the field,
     * result view and adapter, and wires the listeners that drive searching and dismissal.
     */
    public void setup(PopupDirection direction, final ClientSelectListener clientSelectListener) {
        if (context == null) return;
        popupDirection = direction;

        searchCriteria = SearchCriteria.ACNo;
        searchActive = true;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchField = (EditText) inflater.inflate(R.layout.edit_text, this, false);
        searchField.setHint("Client");
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addView(searchField);

        popupContainer = new RelativeLayout(context);
        // The watcher is added here and is removed around programmatic changes in setText.
        searchField.addTextChangedListener(textWatcher);
        
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search action with more than two characters runs a remote
                // query. Returning false for anything else leaves the event to default handling.
                if (actionId==EditorInfo.IME_ACTION_SEARCH && searchField.getText().length() > 2) {
                    searchActive = true;
                    resultView.getSelectParamState();
                    queryRemoteClients(searchField.getText().toString());
                    Utility.getInstance().hideKeyboard();
                    searchField.clearFocus();
                    return true;
                }else{
                    return false;
                }
            }
        });

        resultView = new ExchangeFilterView(context, this);
        resultView.setOnSelectListener(new ExchangeFilterView.ParamSelectListener() {

            @Override
            public void onSelect(SearchCriteria criteria) {
                searchCriteria = criteria;
                if(searchField.getText().length() <= 2)
                    refreshResults();
                else
                    searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            }
        });

        // The container covers the screen, so a click here is a tap outside the results. Unless
        // getSelectParamState reports true, it closes the popup and puts back a value. That value
        // is the local search's client, or nothing (also clearing the selected client) when the
        // field is empty, or else the currently selected client's user ID. setText is used so this
        // restore does not start a new search.
        popupContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!resultView.getSelectParamState()) {
                    dismissPopup();
                    if(localSearchedClient != null){
                        setText(localSearchedClient.getAccount().getUserId());
                    }else if(getText().length() == 0){
                            setText(null);
                            SLEnvironment.getInstance().setCurrentSelectedClient(null);
                    }else{
                        setText(SLEnvironment.getInstance().getCurrentSelectedClient() != null ?
                                SLEnvironment.getInstance().getCurrentSelectedClient().getAccount().getUserId():null);
                    }

                    InputMethodManager imm = (InputMethodManager) SLSearchClientController.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
            }
        });
        // The adapter receives the shared matchedClients list and the listener that is told about
        // a picked client.
        resultAdapter = new ClientSearchAdapter(matchedClients, searchCriteria, clientSelectListener);
        resultView.getClientResultListView().setAdapter(resultAdapter);
        resultView.getClientResultListView().setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resultView.getSelectParamState();
                return false;
            }
        });
    }

    /**
     * Returns true only when a showing popup was dismissed, and false if the popup was never
     * created or is already hidden.
     */
    public boolean dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshResults();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Runs before every text change. With local search off it hides the result count and
            // marks the list stale, so updateHint then shows the search hint or the warning.
            if (!SLEnvironment.getInstance().getUserSettings().isLocalClientSearch()){
                resultView.hideResultCount();
                searchActive = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Clears the matches and, with local search on, filters again when there are one or two
     * characters; three or more only mark the list stale until the search key is pressed. Empty
     * text, or local search off, leaves the list empty. The adapter and popup are updated in every
     * case.
     */
    public void refreshResults() {
        matchedClients.clear();
        if (searchField.getText().length() != 0 && SLEnvironment.getInstance().getUserSettings().isLocalClientSearch()) {

            if(searchField.getText().length() <=2) {
                searchByCriteria(searchField.getText().toString());
                searchActive = true;
                resultView.hideResultCount();
            }else {
                searchActive = false;

            }
        }

        resultAdapter.updateClients(matchedClients, searchCriteria);
        showResults();
    }

    /**
     * Does nothing for empty text. Otherwise it clears the matches and fills searchParams with the
     * text and with the code of the criteria label currently selected in the result view. It then
     * fetches after 50 ms on the main handler. On true, the linked clients are copied into the
     * matches; on false, an error alert is shown. Either way the adapter and popup are refreshed.
     */
    public void queryRemoteClients(String textToQuery){
            
        if(textToQuery.length() == 0)
            return;
            
        matchedClients.clear();
        
        // criteria
        searchParams.put("crit", Integer.toString(SearchCriteria.fromLabel(context, resultView.getSelectedParam()).code));
        searchParams.put("search", textToQuery);
        WatchListItem.getMainHandler().postDelayed(new Runnable () {

            @Override
            public void run() {
                    CounterCache.getInstance().fetchClientListWithMax(searchParams, new Callback() {

                        @Override
                        public Object doCallback(Object obj) {
                            Boolean bRet = (Boolean) obj;
                            if(bRet) {
                                ArrayList<Client> clients = SLEnvironment.getInstance().getUserSettings().getLinkedClients();
                                for (int i = 0; i < clients.size(); i++) {
                                    matchedClients.add(clients.get(i));
                                }
                            } else {
                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("CLIENT_LIST_RETRIEVE_ERROR"), getResources().getString(R.string.button_ok), null, WatchListItem.getMainHandler());
                            }
                            resultAdapter.updateClients(matchedClients, searchCriteria);
                            showResults();
                            return null;
                        }});
            }
        }, 50);
    }
    
    @Override
    public void onDismiss() {
        showPopup();
        popupWindow.setOnDismissListener(null);
    }

    public void focusField() {
        Utility.getInstance().focusAndShowKeyboard(searchField);
    }
    
    public void setLocalSearchedClient(Client client){
        this.localSearchedClient = client;
    }

    /**
     * Replaces the text without running the watcher, so no search or popup update follows, and
     * moves the cursor to the end; null empties the field.
     */
    public void setText(String str) {
        searchField.removeTextChangedListener(textWatcher);
        searchField.setText(str);
        searchField.setSelection(searchField.getText().length());
        searchField.addTextChangedListener(textWatcher);
    }

    /**
     * Creates the popup on the first call only, anchoring the result view with margins measured at
     * that moment: below the field, or 10 px to its right, shifted up by the status bar height.
     * For example, a field at screen (40, 300) that is 60 high, with a 24 px status bar, gives
     * left 40 and top 336 when opening Down. Later calls keep that placement and only refresh the
     * hint, the list and the popup.
     */
    public void showResults() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(popupContainer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(searchField.getWidth(), LayoutParams.MATCH_PARENT);
            final int[] location = new int[2];
            searchField.getLocationOnScreen(location);
            if (popupDirection == PopupDirection.Down) {
                param.leftMargin = location[0];
                param.topMargin = location[1] + searchField.getHeight() - Utility.getInstance().getStatusBarHeight();
            } else {
                param.leftMargin = location[0] + searchField.getWidth() + 10;
                param.topMargin = location[1] - Utility.getInstance().getStatusBarHeight();
            }

            popupContainer.addView(resultView, param);
        }

        updateHint();
        resultView.refresh();
        showPopup();
    }
    

}
