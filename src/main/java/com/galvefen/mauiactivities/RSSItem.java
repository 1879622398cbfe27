/*
 * Holds one feed entry's title, link and publication date as unparsed strings; any field whose
 * setter is never called stays null.
 */
package com.galvefen.mauiactivities;

public class RSSItem {

	private String title = null;
	private String link = null;
	private String pubdate = null;

	public void setTitle(String value) {
		title = value;
	}

	public void setLink(String value) {
		link = value;
	}

	public void setPubdate(String value) {
		pubdate = value;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getPubdate() {
		return pubdate;
	}
}
