package com.gartador.stocktrader.ui.entity;

/**
 * One row of the account's online transactions: date, reference, description, currency, debit and
 * credit. Each field starts as "--" until set; the table reads them by property name.
 */
public class TransactionDetail extends Entity {

	private String date = "--";
	private String reference = "--";
	private String description = "--";
	private String currency = "--";
	private String debit = "--";
	private String credit = "--";

	public  String getDate(){return this.date;}
	public void setDate(String value){this.date =value;}

	public  String getReference(){return this.reference;}
	public void setReference(String value){this.reference =value;}

	public  String getDescription(){return this.description;}
	public void setDescription(String value){this.description =value;}

	public  String getCurrency(){return this.currency;}
	public void setCurrency(String value){this.currency =value;}

	public  String getDebit(){return this.debit;}
	public void setDebit(String value){this.debit =value;}

	public  String getCredit(){return this.credit;}
	public void setCredit(String value){this.credit =value;}

	public TransactionDetail(){

	}
}
