/*
 * Holds an account number and a map of enrolment status strings keyed by string. Both are null
 * until set, and the map is stored and returned by reference, so a caller's later changes show
 * here.
 */
package com.gartador.stocktrader.ui.entity;

import java.util.HashMap;

public class EContractEnrollment extends Entity {
    private String acctNo;
    private HashMap<String, String> enrollStatusList;

    public String getAcctNo() {
        return acctNo;
    }

    public HashMap<String, String> getEnrollStatusList() {
        return enrollStatusList;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

    public void setEnrollStatusList(HashMap<String, String> enrollStatusList) {
        this.enrollStatusList = enrollStatusList;
    }

}
