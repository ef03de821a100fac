/*
 * Serializable value object that carries the outcome of an operation: a success flag plus an
 * optional message, detail, numeric code and raw byte payload. It also has line-number helpers
 * that match those in MiscUtils.
 */
package com.qualaro.android.booket.utilities;

import java.io.Serializable;

public class ResultHolder implements Serializable {

	public static String describeCallSite() {
		String strLoc = String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + currentLineNumber();
		return strLoc;
	}

	public static String currentLineNumber() {
		String m = String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
		return m;
	}

	public ResultHolder(boolean success, String message, String detail) {
		this.success = success;
		this.message = message;
		this.detail = detail;
	}
	public ResultHolder(boolean success, String message, String detail, int code) {
		this.success = success;
		this.message = message;
		this.detail = detail;
		this.code = code;
	}

	/**
	 * Any field a constructor leaves out keeps its Java default: code 0 and null message, detail
	 * and payload. This payload constructor sets detail to an empty string but leaves message
	 * null.
	 */
	public ResultHolder(boolean success, byte[] payload) {
		this.success = success;
		this.payload = payload;
		this.detail = "";
	}

	public ResultHolder(boolean success) {
		this.success = success;
	}

	public boolean success;
	public int code;
	public String message;
	public String detail;
	public byte [] payload;
}
