/*
 * Holds one menu entry's identifiers, icons, display order, sub-menu indicator, and the name and
 * ID of its view, as plain fields filled through setters. Only menuID is fixed at construction.
 * The description is stored untranslated and goes through LanguageManager on every read.
 */
package com.gartador.stocktrader.ui.entity;

import app.core.LanguageManager;

public class Menu {
	private String menuID;
	private String menuIcon;
	private String menuIcon_Selected;
	private String description;
	private int menuOrder;
	/**
	 * Kept as an int, not a boolean; this class gives its values no meaning and stores whatever
	 * the setter passes.
	 */
	private int hasSubMenu;
	private String abstractViewName;
	private String abstractViewID;
	private String serverMenuID;
	
	/**
	 * menuID is set only here and has no setter, so it stays fixed for the object's life and is
	 * the second argument of each description translation.
	 */
	public Menu(String menuID)
	{
		this.menuID = menuID;
	}
	
	public String getAbstractViewID() {
		return abstractViewID;
	}
	public String getAbstractViewName() {
		return abstractViewName;
	}
	/**
	 * Translation runs on every call using the stored description and menuID, so a language change
	 * in LanguageManager shows on the next read, while setDescription keeps the raw text.
	 */
	public String getDescription() {
		return LanguageManager.getInstance().translateFor(description, this.menuID);
	}
	public int getHasSubMenu() {
		return hasSubMenu;
	}
	public String getMenuID() {
		return menuID;
	}
	public String getMenuIcon() {
		return menuIcon;
	}
	public String getMenuIcon_Selected() {
		return menuIcon_Selected;
	}
	public int getMenuOrder() {
		return menuOrder;
	}
	public String getServerMenuID() {
		return serverMenuID;
	}
	public void setAbstractViewID(String abstractViewID) {
		this.abstractViewID = abstractViewID;
	}
	public void setAbstractViewName(String abstractViewName) {
		this.abstractViewName = abstractViewName;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setHasSubMenu(int hasSubMenu) {
		this.hasSubMenu = hasSubMenu;
	}
	public void setMenuIcon(String menuIcon) {
		this.menuIcon = menuIcon;
	}
	public void setMenuIcon_Selected(String menuIcon_Selected) {
		this.menuIcon_Selected = menuIcon_Selected;
	}
	public void setMenuOrder(int menuOrder) {
		this.menuOrder = menuOrder;
	}
	public void setServerMenuID(String serverMenuID) {
		this.serverMenuID = serverMenuID;
	}
}
