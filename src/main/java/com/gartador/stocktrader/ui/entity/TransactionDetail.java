/*
 * Holds one text value per column, with a getter and a setter for each, and setters store whatever
 * they are given.
 */
package com.gartador.stocktrader.ui.entity;

/**
 * One line of an account's transactions: date, reference, description, currency, debit and
 * credit, as text with "--" until set.
 */
public class TransactionDetail extends Entity {
	/**
	 * Each column starts as "--", so a line filled from a partial record still shows a placeholder
	 * until that field is set.
	 */
	private String date = "--";
	private String reference = "--";
	private String description = "--";
	private String currency = "--";
	private String debit = "--";
	private String credit = "--";

	public String getDate() {
		return date;
	}
	public String getReference() {
		return reference;
	}
	public String getDescription() {
		return description;
	}
	public String getCurrency() {
		return currency;
	}
	public String getDebit() {
		return debit;
	}
	public String getCredit() {
		return credit;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setDebit(String debit) {
		this.debit = debit;
	}
	public void setCredit(String credit) {
		this.credit = credit;
	}
}
