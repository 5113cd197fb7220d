package com.talrebex.aosp.enums;

/**
 * How the request content is encrypted; its name is sent in the encryptionAlgorithm header.
 */
public enum EncryptionAlgorithm {
	// 明文
	PLAINT_TEXT
}
