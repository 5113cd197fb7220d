/*
 * Plain mutable bean for one file's details: an int flag, a path, a block count and a byte size,
 * each read and set through its own getter and setter.
 */
package com.talrebex.aosp.dto;

public class AospFileInfo {
	//是否是文件
	private int isFile = 0;
	//文件路径
	private String filePath;
	//io流块数量
	private int blockNum = 0;
	//文件字节数
	private long sikByte = 0;
	public int getIsFile() {
		return isFile;
	}
	public void setIsFile(int isFile) {
		this.isFile = isFile;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public int getBlockNum() {
		return blockNum;
	}
	public void setBlockNum(int blockNum) {
		this.blockNum = blockNum;
	}
	public long getSikByte() {
		return sikByte;
	}
	public void setSikByte(long sikByte) {
		this.sikByte = sikByte;
	}
	@Override
	public String toString() {
		// Prints all four fields; a null path shows as the text null.
		return "AospFileInfo [isFile=" + isFile + ", filePath=" + filePath + ", blockNum=" + blockNum + ", sikByte="
				+ sikByte + "]";
	}
	
}
