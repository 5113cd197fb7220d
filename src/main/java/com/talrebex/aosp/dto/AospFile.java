/*
 * Carries one attachment's name and one source: each constructor sets just one of fileFullPath,
 * file or inputStream, and a URL source is set through setUrl on an empty instance.
 * createHttpPostAll picks the source in this order: a non-blank url (fetched), then a fileFullPath
 * that exists, then file, then inputStream.
 */
package com.talrebex.aosp.dto;

import java.io.File;
import java.io.InputStream;

/**
 * One attachment of a request: a full path, a File, an InputStream or a URL that the SDK fetches.
 */
public class AospFile {
	// 文件名称
	private String fileName;
	// 文件全路径
	private String fileFullPath;

	private File file;

	private InputStream inputStream;
	// 附件地址
	private String url;
	// GET or POST
	private String urlMethod;
	// 文件扩展名
	private String urlFileSuffix;

	private String encryptionAlgorithm;

	public AospFile() {
	}

	/**
	 * urlFileSuffix also names stream parts: fileName "stream" with suffix "txt" is sent as
	 * "stream.txt", while a name that already holds a dot is left alone.
	 */
	public AospFile(InputStream inputStream, String fileName, String urlFileSuffix) {
		this.inputStream = inputStream;
		this.fileName = fileName;
		this.urlFileSuffix = urlFileSuffix;
	}

	public AospFile(String fileFullPath, String fileName) {
		this.fileFullPath = fileFullPath;
		this.fileName = fileName;
	}

	public AospFile(String fileFullPath, String fileName, String encryptionAlgorithm) {
		this(fileFullPath, fileName);
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public AospFile(File file, String fileName) {
		this.file = file;
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileFullPath() {
		return fileFullPath;
	}

	public File getFile() {
		return file;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrlMethod() {
		return urlMethod;
	}

	/**
	 * Only the exact text "GET" fetches with GET; null, "get" or any other value makes
	 * createHttpPostAll fetch with POST.
	 */
	public void setUrlMethod(String urlMethod) {
		this.urlMethod = urlMethod;
	}

	public String getUrlFileSuffix() {
		return urlFileSuffix;
	}

	public void setUrlFileSuffix(String urlFileSuffix) {
		this.urlFileSuffix = urlFileSuffix;
	}

}
