/*
 * Tests that need no server. They cover isClientError for listed and unlisted codes, writeData
 * writing a request as JSON, and StringUtils's blank checks and addCharBr line breaking, all
 * pinned with fixed inputs.
 */
package com.talrebex.aosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talrebex.aosp.client.AospHelper;
import com.talrebex.aosp.dto.AospRequest;
import com.talrebex.aosp.utils.StringUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AospHelper's methods and the text helpers.
 */
public class AospHelperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void isClientErrorOnlyForListedCodes() {
		assertTrue(AospHelper.isClientError(110018));
		assertTrue(AospHelper.isClientError(110065));
		assertFalse(AospHelper.isClientError(100000));
		assertFalse(AospHelper.isClientError(100095));
	}

	@Test
	public void writeDataWritesTheRequestWithoutFiles() throws Exception {
		// The request has an attachment so the test can show that writeData leaves the files key
		// out of the JSON.
		AospRequest request = AospRequest.create().addField("title", "合同")
				.addFile(folder.newFile("a.txt"), "a.txt");
		request.setItemKey("item");
		// new/dir does not exist yet, so writeData must create the missing parent directories.
		File target = new File(folder.getRoot(), "new/dir/request.json");
		AospHelper.writeData(request, target.getPath());
		JSONObject json = JSON.parseObject(new String(Files.readAllBytes(target.toPath()), "UTF-8"));
		assertEquals("item", json.get("itemKey"));
		assertEquals("合同", json.getJSONObject("data").get("title"));
		assertFalse(json.containsKey("files"));
	}

	@Test
	public void textHelpers() {
		assertTrue(StringUtils.isBlank(null));
		assertTrue(StringUtils.isBlank(" \t"));
		assertFalse(StringUtils.isBlank("  bob  "));
		assertTrue(StringUtils.isNotBlank("bob"));
		assertFalse(StringUtils.isNotBlank(""));
		// With width 3, addCharBr inserts <br /> after each full run of three characters but none
		// after the last. So "abc" stays unchanged and "abcdefg" gets two breaks.
		assertEquals("abc", StringUtils.addCharBr("abc", 3));
		assertEquals("abc<br />def<br />g", StringUtils.addCharBr("abcdefg", 3));
		// With an indent of 2, each continued line starts with two &nbsp;. The 14-character input
		// is expected unchanged while the 16-character one is split, so both outcomes are fixed
		// here.
		assertEquals("abcdefghijklmn", StringUtils.addCharBr("abcdefghijklmn", 5, 2));
		assertEquals("abcde<br />&nbsp;&nbsp;fghij<br />&nbsp;&nbsp;klmno<br />&nbsp;&nbsp;p",
				StringUtils.addCharBr("abcdefghijklmnop", 5, 2));
	}
}
