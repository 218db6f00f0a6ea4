/*
 * Holds one table row of up to ten text columns that can be filled by position through
 * setColumnValue or assigned directly, since the column fields are public.
 */
package com.gartador.stocktrader.ui.entity;

public class SharexplorerFinancialsDynamic extends Entity {

	/**
	 * Direct assignments bypass setColumnValue; writing "--" or null into a middle column makes it
	 * the next one setColumnValue fills, ahead of any unset columns to its right.
	 */
	public String column1 = "--";
	public String column2 = "--";
	public String column3 = "--";
	public String column4 = "--";
	public String column5 = "--";
	public String column6 = "--";
	public String column7 = "--";
	public String column8 = "--";
	public String column9 = "--";
	public String column10 = "--";	

	public void setColumn1(String column1) {
		this.column1 = column1;
	}
	public void setColumn10(String column10) {
		this.column10 = column10;
	}
	public void setColumn2(String column2) {
		this.column2 = column2;
	}
	public void setColumn3(String column3) {
		this.column3 = column3;
	}
	public void setColumn4(String column4) {
		this.column4 = column4;
	}
	public void setColumn5(String column5) {
		this.column5 = column5;
	}
	public void setColumn6(String column6) {
		this.column6 = column6;
	}
	public void setColumn7(String column7) {
		this.column7 = column7;
	}
	public void setColumn8(String column8) {
		this.column8 = column8;
	}
	public void setColumn9(String column9) {
		this.column9 = column9;
	}
	// Fills the first column that is still unset ("--" or null).
	public void setColumnValue(String map) {
		// The checks run from column1 to column10, so slots fill left to right. For example, after
		// setColumnValue("a"), ("b") and ("c") the row holds a, b, c in columns 1 to 3; a fourth
		// call with null leaves column4 null, so the next call lands in column4 again. Once all
		// ten hold other values, further calls change nothing and the value is dropped.
		if(column1==null || column1.equals("--")){
			setColumn1(map);
		}else if(column2==null || column2.equals("--")){
			setColumn2(map);
		}else if(column3==null || column3.equals("--")){
			setColumn3(map);
		}else if(column4==null || column4.equals("--")){
			setColumn4(map);
		}else if(column5==null || column5.equals("--")){
			setColumn5(map);
		}else if(column6==null || column6.equals("--")){
			setColumn6(map);
		}else if(column7==null || column7.equals("--")){
			setColumn7(map);
		}else if(column8==null || column8.equals("--")){
			setColumn8(map);
		}else if(column9==null || column9.equals("--")){
			setColumn9(map);
		}else if(column10==null || column10.equals("--")){
			setColumn10(map);
		}
	}	
}
