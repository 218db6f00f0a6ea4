/*
 * Holds the display settings of one table column: view and column identifiers, widths, header
 * text, field identifiers, logic type and selection order. Header and header-detail text are
 * translated through the LanguageManager singleton as they are set, and the first value given to
 * each is also kept as an untranslated tag. The constructors set only viewID, col_1 and col_3, and
 * this class has no setters for those three. Every other field stays null until its setter runs.
 * toString returns the translated header, so printing the object shows the column title.
 */
package com.gartador.stocktrader.ui.entity;

import app.core.LanguageManager;

public class AbstractTableColumnProperty {
	private String viewID;
	private String colID, col_1, col_2, col_3, col_5;
	private Integer logicType, selectOrder;
	private String widthNormal, widthExpand, headerName, headerNameDetail;
	private String fidMain, fidSub;

	/**
	 * Both tags start null and are filled by the first setter call that passes a non-null value;
	 * later calls change only the translated text, never the tag.
	 */
	private String headerNameTag = null, headerNameDetailTag = null;

	public AbstractTableColumnProperty() {
		// Leaves viewID, col_1 and col_3 null.
		this(null,null,null);
	}
	
	public String getColID() {
		return colID;
	}

	public String getCol_1() {
		return col_1;
	}

	public String getCol_2() {
		return col_2;
	}

	public String getCol_3() {
		return col_3;
	}

	public String getCol_5() {
		return col_5;
	}

	public String getFidMain() {
		return fidMain;
	}

	public String getFidSub() {
		return fidSub;
	}

	public String getHeaderName() {
		return headerName;
	}

	public String getHeaderNameDetail() {
		return headerNameDetail;
	}

	public Integer getLogicType() {
		return logicType;
	}

	public Integer getSelectOrder() {
		return selectOrder;
	}

	public String getViewID() {
		return viewID;
	}

	public String getWidthExpand() {
		return widthExpand;
	}

	public String getWidthNormal() {
		return widthNormal;
	}

	public void setColID(String colID) {
		this.colID = colID;
	}

	public void setCol_2(String col_2) {
		this.col_2 = col_2;
	}

	public void setCol_5(String col_5) {
		this.col_5 = col_5;
	}

	public void setFidMain(String fidMain) {
		this.fidMain = fidMain;
	}

	public void setFidSub(String fidSub) {
		this.fidSub = fidSub;
	}

	// Keeps the first tag given; the displayed name is the translation of the given tag
	public void setHeaderName(String headerName) {
		if (this.headerNameTag == null) {
			this.headerNameTag = headerName;
		}
		this.headerName = LanguageManager.getInstance().translate(headerName);
	}

	/**
	 * Same rule as setHeaderName, applied to the detail text and its own tag.
	 */
	public void setHeaderNameDetail(String headerNameDetail) {
		if (this.headerNameDetailTag == null) {
			this.headerNameDetailTag = headerNameDetail;
		}
		this.headerNameDetail = LanguageManager.getInstance().translate(headerNameDetail);
	}

	public void setLogicType(Integer logicType) {
		this.logicType = logicType;
	}

	public void setSelectOrder(Integer selectOrder) {
		this.selectOrder = selectOrder;
	}

	public void setWidthExpand(String widthExpand) {
		this.widthExpand = widthExpand;
	}

	public void setWidthNormal(String widthNormal) {
		this.widthNormal = widthNormal;
	}

	@Override
	public String toString() {
		// Returns null if setHeaderName was never called.
		return getHeaderName();
	}

	public AbstractTableColumnProperty(String viewID, String col_1) {
		this(viewID, col_1, null);
	}
	public AbstractTableColumnProperty(String viewID, String col_1, String col_3) {
		super();
		this.viewID = viewID;
		this.col_1 = col_1;
		this.col_3 = col_3;
	}
}
