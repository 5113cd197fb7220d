/*
 * Request object built by chaining: create() returns an empty instance, and addField, addFile and
 * addFileByUrl each append to it and return the same object. Scalar fields and the data map
 * describe the request, while files holds the attachments and is declared transient.
 * AospHelper.writeData hands the whole object to JsonUtils.beanToJSON.
 */
package com.talrebex.aosp.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.talrebex.aosp.constants.AospConstants;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AospRequest {
	// 接入事项key
	private String itemKey;
	// 保全号
	private String recordNo;
	// 流水号
	private String flowNo;
	// 每页记录数
	private Integer pageSize;
	// 当前页
	private Integer pageNo;

	private String md5;

	private String clientDataId;

	/**
	 * fastjson's serialize=true marker, also on enterprise and fileInfo, asks for this field in
	 * the JSON output.
	 */
	@JSONField(serialize = true)
	private ClientUser clientUser;

	@JSONField(serialize = true)
	private Enterprise enterprise;

	/**
	 * Defaults to DATA_TYPE_TRUE, which is 1; DATA_TYPE_ON_TRIAL is the other shown value, 2.
	 */
	private Integer dataType = AospConstants.DATA_TYPE_TRUE;

	// 请求的多个文件信息，不参与序列化
	private transient List<AospFile> files = new ArrayList<AospFile>();

	// 请求的参数值
	private Map<String, Object> data = new TreeMap<String, Object>();

	@JSONField(serialize = true)
	private AospFileInfo fileInfo;

	private List<String> captureUrls = new ArrayList<String>();

	public List<AospFile> getFiles() {
		return files;
	}

	/**
	 * Replaces the list itself, so passing null makes later addFile and addFileByUrl calls throw
	 * NullPointerException.
	 */
	public void setFiles(List<AospFile> files) {
		this.files = files;
	}

	public String getItemKey() {
		return itemKey;
	}

	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}

	/**
	 * Returns the live TreeMap, so edits through it change this request; keys iterate in sorted
	 * order.
	 */
	public Map<String, Object> getData() {
		return data;
	}

	/**
	 * Merges into the existing map instead of replacing it: keys already present and absent from
	 * the argument stay. A null argument, or a null key in it, throws NullPointerException.
	 */
	public void setData(Map<String, Object> data) {
		this.data.putAll(data);
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getRecordNo() {
		return recordNo;
	}

	public void setRecordNo(String recordNo) {
		this.recordNo = recordNo;
	}

	public String getFlowNo() {
		return flowNo;
	}

	public void setFlowNo(String flowNo) {
		this.flowNo = flowNo;
	}

	/**
	 * Same as calling the constructor; a starting point for a chain of add calls.
	 */
	public static AospRequest create() {
		return new AospRequest();
	}

	/**
	 * Putting a name that already exists overwrites its earlier value; a null name throws
	 * NullPointerException because the TreeMap sorts by natural key order.
	 */
	public AospRequest addField(String fieldName, Object fieldValue) {
		this.data.put(fieldName, fieldValue);
		return this;
	}

	/**
	 * 增加文件
	 * 
	 * @param inputStream
	 * @param fileName
	 * @param urlFileSuffix
	 */
	public AospRequest addFile(InputStream inputStream, String fileName, String urlFileSuffix) {
		AospFile aospfile = new AospFile(inputStream, fileName, urlFileSuffix);
		this.files.add(aospfile);
		return this;
	}

	/**
	 * 增加文件
	 * 
	 * @param fileFullPath
	 *            文件全路径，包括文件名称和文件扩展名
	 */
	public AospRequest addFile(String fileFullPath, String fileName) {
		AospFile aospfile = new AospFile(fileFullPath, fileName);
		this.files.add(aospfile);
		return this;
	}

	/**
	 * 增加文件
	 * 
	 * @param fileFullPath
	 *            文件全路径，包括文件名称和文件扩展名
	 */
	public AospRequest addFile(String fileFullPath, String fileName, String encryptionAlgorithm) {
		AospFile aospfile = new AospFile(fileFullPath, fileName, encryptionAlgorithm);
		this.files.add(aospfile);
		return this;
	}

	/**
	 * 增加文件
	 * 
	 * @param file
	 *            文件对象
	 */
	public AospRequest addFile(File file, String fileName) {
		AospFile aospfile = new AospFile(file, fileName);
		this.files.add(aospfile);
		return this;
	}

	public ClientUser getClientUser() {
		return clientUser;
	}

	public void setClientUser(ClientUser clientUser) {
		this.clientUser = clientUser;
	}

	public Enterprise getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(Enterprise enterprise) {
		this.enterprise = enterprise;
	}

	public String getClientDataId() {
		return clientDataId;
	}

	public void setClientDataId(String clientDataId) {
		this.clientDataId = clientDataId;
	}

	public AospFileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(AospFileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public Integer getDataType() {
		return dataType;
	}

	public void setDataType(Integer dataType) {
		this.dataType = dataType;
	}

	/**
	 * Adds a file known only by URL, fixing the method to GET; the overload below also records the
	 * suffix type.
	 */
	public AospRequest addFileByUrl(String url) {
		AospFile aospFile = new AospFile();
		aospFile.setUrl(url);
		aospFile.setUrlMethod("GET");
		this.files.add(aospFile);
		return this;
	}

	public AospRequest addFileByUrl(String url, String urlFileSuffixType) {
		AospFile aospFile = new AospFile();
		aospFile.setUrl(url);
		aospFile.setUrlMethod("GET");
		aospFile.setUrlFileSuffix(urlFileSuffixType);
		this.files.add(aospFile);
		return this;
	}

	public List<String> getCaptureUrls() {
		return captureUrls;
	}

	public void setCaptureUrls(List<String> captureUrls) {
		this.captureUrls = captureUrls;
	}

	/**
	 * Leaves out files and prints captureUrls under the label urlLists.
	 */
	@Override
	public String toString() {
		return "AospRequest [itemKey=" + itemKey + ", recordNo=" + recordNo + ", flowNo=" + flowNo + ", pageSize="
				+ pageSize + ", pageNo=" + pageNo + ", md5=" + md5 + ", clientDataId=" + clientDataId + ", clientUser="
				+ clientUser + ", enterprise=" + enterprise + ", dataType=" + dataType + ", data=" + data
				+ ", fileInfo=" + fileInfo + ", urlLists=" + captureUrls + "]";
	}

}
