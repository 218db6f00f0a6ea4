/*
 * Holds one e-contract entry as strings: account number, remark, type, description, file name and
 * date. Fields start as "--" except rmk, which starts as "View".
 */
package com.gartador.stocktrader.ui.entity;

public class EContract extends Entity {
    private String acctNo = "--";
    /**
     * Unlike the other fields, this default is a word rather than a dash.
     */
    private String rmk = "View";
    private String sType = "--";
    private String sDescription = "--";
    private String fileName = "--";
    private String sDate = "--";

    public String getAcctNo() {
        return acctNo;
    }

    public String getFileName() {
        return fileName;
    }

    public String getRmk() {
        return rmk;
    }

    /**
     * Entity's getValue("sDate") upper-cases only the first letter, producing "getSDate", which
     * matches this name.
     */
    public String getSDate() {
        return sDate;
    }

    public String getSDescription() {
        return sDescription;
    }

    public String getSType() {
        return sType;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setRmk(String rmk) {
        this.rmk = rmk;
    }

    public void setSDate(String sDate) {
        this.sDate = sDate;
    }

    public void setSDescription(String sDescription) {
        this.sDescription = sDescription;
    }

    public void setSType(String sType) {
        this.sType = sType;
    }
}
