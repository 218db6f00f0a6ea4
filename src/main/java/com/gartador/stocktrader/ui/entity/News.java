package com.gartador.stocktrader.ui.entity;

import java.util.ArrayList;

/**
 * One news item: id, heading, date and content as text with "--" until set, and the names of the
 * companies it relates to.
 */
public class News extends Entity {
	private String newsID = "--";
	private String heading = "--";
	private String date = "--";
	private String content = "--";
	private ArrayList<String> relatedCompanies = new ArrayList<String>();

	public String getNewsID() {
		return newsID;
	}
	public String getHeading() {
		return heading;
	}
	public String getDate() {
		return date;
	}
	public String getContent() {
		return content;
	}
	public ArrayList<String> getRelatedCompanies() {
		return relatedCompanies;
	}
	public void setNewsID(String newsID) {
		this.newsID = newsID;
	}
	public void setHeading(String heading) {
		this.heading = heading;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setRelatedCompanies(ArrayList<String> relatedCompanies) {
		this.relatedCompanies = relatedCompanies;
	}
}
