/*
 * Holds one header/value pair of display text, both "--" until set; the copy constructor takes
 * both fields from another instance.
 */
package com.gartador.stocktrader.ui.entity;

public class TransactionOverview extends Entity {

	private String itemHeader = "--";
	private String itemValue = "--";

	public  String getItemHeader(){return this.itemHeader;}
	public void setItemHeader(String value){this.itemHeader =value;}

	public  String getItemValue(){return this.itemValue;}
	public void setItemValue(String value){this.itemValue =value;}


	public TransactionOverview(TransactionOverview cde){
		super();
		itemHeader = cde.itemHeader;
		itemValue = cde.itemValue;

	}

	public TransactionOverview(){

	}
}
