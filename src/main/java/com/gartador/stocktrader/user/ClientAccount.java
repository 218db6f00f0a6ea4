/*
 * Value holder for one client account. The key is fixed by the constructor, while client type,
 * name and branch start null and change only through their setters.
 */
package com.gartador.stocktrader.user;

/**
 * This class defines "client account" entity
 */

public class ClientAccount {
    private String clientType;
    private String accountKey;
    private String clientName;
    private String branch;

    public ClientAccount(String id) {
        accountKey = id;
        branch = clientType = clientName = null;
    }

    // GETTERS
    public String getClientType() { return clientType; }
    public String getClientName() { return clientName; }
    public String getBranch() { return branch; }
    public String getAccountKey() { return accountKey; }

    // SETTERS
    public void setClientType(String s) { clientType = s; }
    public void setClientName(String s) { clientName = s; }
    public void setBranch(String s) { branch = s; }
}
