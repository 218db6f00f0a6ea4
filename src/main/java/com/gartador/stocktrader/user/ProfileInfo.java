/*
 * Plain contact record of address, email, phone and account number. Each field stays null until
 * its setter runs; UserSettings.applyQuoteArray calls the setters only for keys present in the
 * JSON.
 */
package com.gartador.stocktrader.user;

public class ProfileInfo {
    private String address;
    private String email;
    private String phone;
    private String accountNo;

    // GETTERS
    public String getAddress() { return address; }
    public String getEmail() { return email; }
    public String getPhone() { return phone; }
    public String getAccountNo() { return accountNo; }

    // SETTERS
    public void setAddress(String s) { address = s; }
    public void setEmail(String s) { email = s; }
    public void setPhone(String s) { phone = s; }
    public void setAccountNo(String s) { accountNo = s; }
}
