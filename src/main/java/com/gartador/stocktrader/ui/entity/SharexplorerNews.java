/*
 * Holds one news item as four text fields, each "--" until set; the capitalised fields are
 * assigned in the setters without this, which works because each parameter name starts lower-case.
 */
package com.gartador.stocktrader.ui.entity;

public class SharexplorerNews extends Entity {
	private String Header = "--";
	private String PublicDate = "--";
	private String Content = "--";
	private String StoryId = "--";
	public String getContent() {
		return Content;
	}
	public String getHeader() {
		return Header;
	}
	public String getPublicDate() {
		return PublicDate;
	}
	public String getStoryId() {
		return StoryId;
	}
	public void setContent(String content) {
		Content = content;
	}
	public void setHeader(String header) {
		Header = header;
	}
	public void setPublicDate(String publicDate) {
		PublicDate = publicDate;
	}
	public void setStoryId(String storyId) {
		StoryId = storyId;
	}
}
