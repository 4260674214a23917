/*
 * Immutable failure code and message, such as the 101 that FontPreviewer reports.
 */
package com.torberio.fontsdk.bean;

public class FailureInfo {
	private int code;
	private String msg;

	public FailureInfo(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
