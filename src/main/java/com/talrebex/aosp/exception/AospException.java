/*
 * An unchecked exception whose code is one of the service's numeric codes. The request field stays
 * null unless a constructor that takes an AospRequest is used. AospClientTest expects code 110030
 * when a record number or ID number is blank.
 */
package com.talrebex.aosp.exception;

import com.talrebex.aosp.dto.AospRequest;

/**
 * Thrown by the SDK with one of AospResponseCode's codes and, where given, the request.
 */
public class AospException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int code;

	private AospRequest request;

	public AospException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public AospException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	public AospException(AospRequest request, int code, Throwable cause) {
		this(code, cause);
		this.request = request;
	}

	public AospException(AospRequest request, int code, String msg, Throwable cause) {
		super(msg, cause);
		this.code = code;
		this.request = request;
	}

	public int getCode() {
		return code;
	}

	public AospRequest getRequest() {
		return request;
	}

}
