package com.gartador.stocktrader.ui.entity;

/**
 * One cell of a bid or ask queue: the level marker ("-N" bid row N, "+N" ask row N), the price of
 * that level and one queued quantity. The quantity stays null for the level's own header cell.
 */
public class BidAskQueue extends Entity {
	private String price;
	private String quantity;
	private String level;

	public String getPrice() {
		return price;
	}
	public String getQuantity() {
		return quantity;
	}
	public String getLevel() {
		return level;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}
	public void setLevel(String level) {
		this.level = level;
	}
}
