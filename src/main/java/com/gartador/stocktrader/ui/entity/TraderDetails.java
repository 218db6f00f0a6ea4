/*
 * Holds the display fields for one trader: name, code, office and mobile numbers, and email. Each
 * field starts as "--" until it is set, so an unset field still shows a placeholder. The copy
 * constructor builds a new instance from another one.
 */
package com.gartador.stocktrader.ui.entity;

public class TraderDetails extends Entity {

	private String traderName = "--";
	private String traderCode = "--";
	private String traderOfficeTelNum = "--";
	private String traderMobileNum ="--";
	private String traderEmail = "--";

	public  String getTraderCode(){return this.traderCode;}
	public void setTraderCode(String value){this.traderCode =value;}

	public  String getTraderEmail(){return this.traderEmail;}
	public void setTraderEmail(String value){this.traderEmail =value;}

	public  String getTraderMobileNum(){return this.traderMobileNum;}
	public void setTraderMobileNum(String value){this.traderMobileNum =value;}

	public  String getTraderName(){return this.traderName;}
	public void setTraderName(String value){this.traderName =value;}

	public  String getTraderOfficeTelNum(){return this.traderOfficeTelNum;}
	public void setTraderOfficeTelNum(String value){this.traderOfficeTelNum =value;}


	/**
	 * Takes all five fields from cde, including any still at "--"; a null cde throws
	 * NullPointerException on the first field read.
	 */
	public TraderDetails(TraderDetails cde){
		super();
		traderName = cde.traderName;
		traderCode = cde.traderCode;
		traderOfficeTelNum = cde.traderOfficeTelNum;
		traderMobileNum= cde.traderMobileNum;
		traderEmail = cde.traderEmail;
	}

	public TraderDetails(){

	}
}
