/*
 * One category's id, name and font list as parsed from the server; the list is held as passed in,
 * not copied.
 */
package com.torberio.fontsdk.bean;

import java.util.ArrayList;

/**
 * 字体分类
 */
public class Category {
	private String id;
	private String name;
	private ArrayList<Font> fonts;

	public Category(String id, String name, ArrayList<Font> fonts) {
		this.id = id;
		this.name = name;
		this.fonts = fonts;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Font> getFonts() {
		return fonts;
	}
}
