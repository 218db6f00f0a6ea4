/*
 * Holds one account mail message as strings: id, subject, last amended date, body, status, link
 * and type. Each starts as "--", so an unset field shows a dash; Entity's setValue can fill them
 * by name, such as "msgBody" resolving to setMsgBody.
 */
package com.gartador.stocktrader.ui.entity;

public class AcctMail extends Entity {
    private String mailId = "--";
    private String subject = "--";
    private String lastAmendDate = "--";
    private String msgBody = "--";
    private String status = "--";
    private String link = "--";
    private String type = "--";

    /**
     * Runs Entity's no-argument constructor, giving recordID "0" and isFromLG false.
     */
    public AcctMail() {
        super();
    }

    public String getLastAmendDate() {
        return lastAmendDate;
    }

    public String getLink() {
        return link;
    }

    public String getMailId() {
        return mailId;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public String getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    public String getType() {
        return type;
    }

    public void setLastAmendDate(String lastAmendDate) {
        this.lastAmendDate = lastAmendDate;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setType(String type) {
        this.type = type;
    }
}
