/*
 * Holds one user's identity, names, session token, status flags and per-key collections. The
 * constructor gives nearly every field a non-null default: empty strings, false flags, and empty
 * maps and lists. name is the exception and stays null until setName. getLocalizedName chooses
 * between the Chinese and English names from the current language id. Collection getters return
 * the stored objects, so callers that add to them change this instance.
 */
package com.gartador.stocktrader.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserInfo {
    private String token;
    private String userId;
    private String englishName;
    private String chineseName;
    private String name;
    private Boolean demo;
    private Boolean trading;
    private Boolean readOnly;
    private Boolean suspended;
    private Map<String, ArrayList<String>> marketAccess;
    private Map<String, ArrayList<String>> orderMap;
    private Map<String, ArrayList<String>> portfolioMap;
    private HashMap<String, JSONObject> detailMap;
    private ArrayList<String> history;
    private String note;
    /**
     * Primitive, unlike the other flags, so it is never null.
     */
    private boolean twoFactor;
    private Boolean active;
    private String branchCode;
    private ArrayList<String> subAccounts;

    public UserInfo(String uid) {
        userId = uid;
        englishName = "";
        chineseName = "";
        demo = suspended = false;
        twoFactor = false;
        marketAccess = new HashMap<>();
        orderMap = new HashMap<>();
        portfolioMap = new HashMap<>();
        detailMap = new HashMap<>();
        history = new ArrayList<>();
        note = "";
        trading = readOnly = false;
        token = "";
        active = false;
        branchCode = "";
        subAccounts = new ArrayList<>();
    }

    public void setNote(String s) { note = s; }

    // GETTERS
    public String getUserId() { return userId; }
    /**
     * Compares the current language id with zh_CN, ignoring case. "ZH_cn" selects the Chinese
     * name, while "zh_TW" or "en" selects the English one. Both names default to an empty string,
     * so the result is "" until the chosen name is set.
     */
    public String getLocalizedName() {
        String localizedName;
        String optimizedLocale = SLEnvironment.getInstance().getCurrentLanguageID();

        if (optimizedLocale.equalsIgnoreCase("zh_CN")) {
            localizedName = getChineseName();
        } else {
            localizedName = englishName;
        }

        return localizedName;
    }
    public String getChineseName() { return chineseName; }
    public String getName() { return name; }
    public String getToken() { return token; }
    public Map<String,ArrayList<String>> getOrderMap() { return orderMap; }
    public Boolean getTrading() { return trading; }
    public Boolean getReadOnly() { return readOnly; }
    public Boolean getDemo() { return demo; }
    public HashMap<String, JSONObject> getDetailMap() { return detailMap; }
    public Map<String,ArrayList<String>> getPortfolioMap() { return portfolioMap; }
    public ArrayList<String> getHistory() { return history; }
    public String getNote() { return note; }
    public Map<String, ArrayList<String>> getMarketAccess() { return marketAccess; }
    public boolean isTwoFactor() { return twoFactor; }
    public Boolean getSuspended() { return suspended; }

    // SETTERS
    public void setEnglishName(String name) { this.englishName = name; }
    public void setChineseName(String name) { this.chineseName = name; }
    public void setName(String name) { this.name = name; }
    public void setTwoFactor(boolean tf) { this.twoFactor = tf; }
    public void setToken(String t) { token = t; }
    public void setTrading(Boolean b) { trading = b; }
    public void setReadOnly(Boolean b) { readOnly = b; }
    public void setDemo(Boolean b) { demo = b; }
    public void setSuspended(Boolean b) { suspended = b; }
    /**
     * Writes the same field as the constructor's id, so getUserId returns this account number
     * afterwards.
     */
    public void setAccountNo(String no) { userId = no; }
    public void setActive(Boolean b) { active = b; }
    public void setBranchCode(String code) { branchCode = code; }
    public void setSubAccounts(ArrayList<String> accounts) { subAccounts = accounts; }
    public void setHistory(ArrayList<String> history) { this.history = history; }
}
