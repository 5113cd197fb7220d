/*
 * Built either by create, which copies code and msg from an AospResponseCode and leaves data null,
 * or through the setters. As AospClientTest shows, data ends up as a parsed JSONObject, JSONArray
 * or String, depending on the call.
 */
package com.talrebex.aosp.dto;

/**
 * The service's answer: a response code, its message and the payload, which may be any JSON.
 */
public class AospResponse {

	private int code;

	private String msg;

	private Object data;

	/**
	 * A success response (100000) with no data.
	 */
	public static AospResponse create() {
		return create(AospResponseCode._100000);
	}

	public static AospResponse create(AospResponseCode aospResponseCode) {
		AospResponse aospResponse = new AospResponse();
		aospResponse.setCode(aospResponseCode.getCode());
		aospResponse.setMsg(aospResponseCode.getMsg());
		return aospResponse;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

}
