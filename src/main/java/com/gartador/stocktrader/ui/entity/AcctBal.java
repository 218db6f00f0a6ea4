/*
 * Holds one account balance row as display strings: account, currency, balance, amounts due in
 * each direction, contracts, contra and set-off amounts, plus a second group of trust and balance
 * fields. Every field starts as "--", so a value that is never set shows a dash rather than null.
 * No arithmetic happens here; each getter returns the last string stored. Because it extends
 * Entity, the reflective accessors there reach these fields by name, e.g. setValue("contra_amt",
 * "120.00") builds "setContra_amt" and stores the text.
 */
package com.gartador.stocktrader.ui.entity;

public class AcctBal extends Entity {
    private String acct = "--";
    private String ccy = "--";
    private String balance = "--";
    private String dueToYou = "--";
    private String dueToUs = "--";
    private String contracts = "--";
    private String contra_amt = "--";
    private String setoff_amt = "--";

    /**
     * Second group, also defaulting to "--" and stored independently of balance above.
     */
    private String trustSGD = "--";
    private String balance_2 = "--";
    private String trust_es = "--";

    public String getAcct() {
        return acct;
    }

    public String getBalance() {
        return balance;
    }

    public String getBalance_2() {
        return balance_2;
    }

    public String getCcy() {
        return ccy;
    }

    public String getContra_amt() {
        return contra_amt;
    }

    public String getContracts() {
        return contracts;
    }

    public String getDueToUs() {
        return dueToUs;
    }

    public String getDueToYou() {
        return dueToYou;
    }

    public String getSetoff_amt() {
        return setoff_amt;
    }

    public String getTrustSGD() {
        return trustSGD;
    }

    public String getTrust_es() {
        return trust_es;
    }

    public void setAcct(String acct) {
        this.acct = acct;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setBalance_2(String balance_2) {
        this.balance_2 = balance_2;
    }

    public void setCcy(String ccy) {
        this.ccy = ccy;
    }

    public void setContra_amt(String contra_amt) {
        this.contra_amt = contra_amt;
    }

    public void setContracts(String contracts) {
        this.contracts = contracts;
    }

    public void setDueToUs(String dueToUs) {
        this.dueToUs = dueToUs;
    }

    public void setDueToYou(String dueToYou) {
        this.dueToYou = dueToYou;
    }

    public void setSetoff_amt(String setoff_amt) {
        this.setoff_amt = setoff_amt;
    }

    public void setTrustSGD(String trustSGD) {
        this.trustSGD = trustSGD;
    }

    public void setTrust_es(String trust_es) {
        this.trust_es = trust_es;
    }
}
