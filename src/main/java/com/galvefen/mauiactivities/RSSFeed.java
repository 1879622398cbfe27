/*
 * Keeps feed items in the order added and returns them by zero-based position; a position outside
 * 0 to getItemcount() − 1 throws.
 */
package com.galvefen.mauiactivities;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {

	private List<RSSItem> itemList = new ArrayList<RSSItem>();

	public void addItem(RSSItem item) {
		itemList.add(item);
	}

	public RSSItem getItem(int location) {
		return itemList.get(location);
	}

	public int getItemcount() {
		return itemList.size();
	}
}
