/*
 * Shared constant values: string keys for request fields such as request time, length, signature
 * and partner key, an SDK version tag, the UTF-8 charset, and two integer data types. Interface
 * fields are implicitly public, static and final.
 */
package com.talrebex.aosp.constants;

import java.nio.charset.Charset;

public interface AospConstants {

	public static final String AOSP_SDK_VERSION_KEY = "sdkversion";
	public static final String AOSP_SDK_VERSION_NO = "java_2.1.6";

	// 请求时间
	public static final String REQ_TIME = "reqtime";
	// 请求长度
	public static final String REQ_LENGTH = "reqlength";
	public static final String REQ_LENGTH_ATTACH = "reqattachlength";
	// 签名
	public static final String SIGN = "sign";
	// 分配的密钥
	public static final String PARTNER_KEY = "partnerKey";
	public static final String CHARSET_NAME = "UTF-8";
	// 编码
	public static final Charset CHARSET = Charset.forName(CHARSET_NAME);
	public static final String ENCRYPTION_ALGORITHM = "encryptionAlgorithm";

	public static final String BIGFILE = "bigFile";

	public static final String ITEM_KEY = "itemKey";

	public static final String FILE_NAME = "fileName";

	public static final String FILE_STREAM = "fileStream";

	public static final int DATA_TYPE_ON_TRIAL = 2;

	// AospRequest's default dataType
	public static final int DATA_TYPE_TRUE = 1;

	public static final String CAPTURE_USERID = "captureUserId";
	
}
