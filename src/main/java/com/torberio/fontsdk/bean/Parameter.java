/*
 * Options an app hands the SDK at init; back_text is the only one.
 */
package com.torberio.fontsdk.bean;

/**
 * 应用传给 sdk 的参数：back_text 是字体管家返回按钮上显示的应用名
 */
public class Parameter {
	private String back_text;

	public String getBack_text() {
		return back_text;
	}

	public void setBack_text(String back_text) {
		this.back_text = back_text;
	}
}
