/*
 * Holds a client's name, login id, IC number, people id and a UserInfo account. The no-argument
 * constructor fills the strings with "--" and creates a UserInfo for an empty user id.
 */
package com.gartador.stocktrader.ui.entity;

import com.gartador.stocktrader.user.UserInfo;

public class Client extends Entity
{
  private String  name;
  private String  loginID;
  private String  icNo;
  private UserInfo  account;
  private String peopleID;

  public UserInfo getAccount() {
	return account;
}

public String getIcNo()
  {
    return this.icNo;
  }

  public String getLoginID() {
    return this.loginID;
  }

  public String getName() {
    return this.name;
  }

  public String getPeopleID() {
    return this.peopleID;
  }

  public Client()
  {
    this.name = "--";
    this.loginID = "--";
    this.icNo = "--";
    this.account = new UserInfo("");
    this.peopleID = "--";
  }

  public void setIcNo(String icNo)
  {
    this.icNo = icNo;
  }

  public void setLoginID(String loginID) {
    this.loginID = loginID;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPeopleID(String peopleID) {
    this.peopleID = peopleID;
  }
  
  /**
   * Replaces the account with a new UserInfo built from userId; there is no setter that takes a
   * UserInfo directly.
   */
  public void setUserAccount(String userId) {
	  this.account = new UserInfo(userId);
  }

  /**
   * Copies recordID and isFromLG through Entity's two-argument constructor. The account reference
   * is shared, not copied, so both clients point at one UserInfo object.
   */
  public Client(Client client)
  {
    super(client.getRecordID(), client.isFromLG());
    this.name = client.name;
    this.loginID = client.loginID;
    this.icNo = client.icNo;
    this.account = client.account;
    this.peopleID = client.peopleID;
  }
}
