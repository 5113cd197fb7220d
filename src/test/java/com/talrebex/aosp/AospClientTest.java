/*
 * Starts one PreservationServer on a free port and one AospClient for the whole class, so every
 * test shares the server's in-memory records. Record numbers keep growing across tests, so each
 * test reads recordNo from its own saves instead of assuming it. The helpers save, recordNo and
 * html chain a save into its number and certificate text. Tests that need other settings build
 * their own client, socket or HttpServer and close it themselves.
 */
package com.talrebex.aosp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talrebex.aosp.client.AospClient;
import com.talrebex.aosp.client.AospClientConfiguration;
import com.talrebex.aosp.client.AospHelper;
import com.talrebex.aosp.dto.AospRequest;
import com.talrebex.aosp.dto.AospResponse;
import com.talrebex.aosp.exception.AospException;
import com.talrebex.aosp.utils.HttpUtilsCommon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.PreservationServer;

/**
 * Each call of AospClient run against the stand-in service, then the error paths they rest on.
 */
public class AospClientTest {

	private static PreservationServer server;

	private static AospClient client;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 takes a free port. The key and secret here must match the client's, or every save
		// comes back with 110018, as errorPaths shows.
		server = new PreservationServer(0, "testKey", "testSecret");
		client = new AospClient(server.getAddress(), "testKey", "testSecret");
	}

	@AfterClass
	public static void stop() {
		client.close();
		server.stop();
	}

	/**
	 * Asserting the code first makes a failed save report its code instead of a
	 * NullPointerException on missing data.
	 */
	private static String recordNo(AospResponse response) {
		assertEquals(100000, response.getCode());
		return ((JSONObject) response.getData()).getString("recordNo");
	}

	/**
	 * Every record saved here has the fields kind and title "t-"+kind and one attachment "a.txt"
	 * whose stream holds the four bytes "body", so its certificate lists "4 bytes".
	 */
	private static String save(String itemKey, String kind, String clientDataId) {
		AospRequest request = AospRequest.create().addField("kind", kind).addField("title", "t-" + kind)
				.addFile(new ByteArrayInputStream("body".getBytes()), "a.txt", null);
		request.setItemKey(itemKey);
		request.setClientDataId(clientDataId);
		return recordNo(client.save(request));
	}

	private static String html(String recordNo) {
		return (String) client.getCertificatesHtmlCodeByRecordNo(recordNo).getData();
	}

	/**
	 * Only AospException is caught, so the AssertionError from fail, or any other exception, still
	 * fails the test. A call that returns normally fails with the expected code in the message.
	 */
	private static void assertThrows(int code, Runnable call) {
		try {
			call.run();
			fail("no AospException " + code);
		} catch (AospException e) {
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void saveKeepsFieldsAndEveryKindOfAttachment() throws Exception {
		String first = save("item", "a", null);
		// The first record's certificate URL becomes the fourth attachment, so this save fetches
		// that certificate over HTTP before sending.
		String url = (String) client.getCertificatesUrlByRecordNo(first).getData();
		File path = folder.newFile("path.txt");
		File file = folder.newFile("file.bin");
		Files.write(path.toPath(), "by path".getBytes());
		Files.write(file.toPath(), "by file".getBytes());
		AospRequest request = AospRequest.create().addField("title", "合同").addField("amount", 100)
				.addFile(path.getPath(), "合同.txt").addFile(file, "file.bin")
				.addFile(new ByteArrayInputStream("by stream".getBytes()), "stream", "txt")
				.addFileByUrl(url);
		request.setItemKey("item");
		request.setClientDataId("data-1");
		request.setCaptureUrls(Arrays.asList("http://capture.test/page"));
		JSONObject record = (JSONObject) client.getRecord(recordNo(client.save(request))).getData();

		assertEquals("item", record.get("itemKey"));
		assertEquals("data-1", record.get("clientDataId"));
		// JSONArray is a List, so it equals Arrays.asList with the same elements.
		assertEquals(Arrays.asList("http://capture.test/page"), record.get("captureUrls"));
		assertEquals("合同", record.getJSONObject("data").get("title"));
		// fastjson reads 100 back as an Integer, which is what assertEquals with the boxed int 100
		// needs; a Long would not be equal.
		assertEquals(100, record.getJSONObject("data").get("amount"));
		// Expected names and contents, in send order. "stream" gets its suffix "txt", and the URL
		// file is named from the URL's last segment, the record number, plus the fetched type
		// "pdf".
		String[][] files = { { "合同.txt", "by path" }, { "file.bin", "by file" },
				{ "stream.txt", "by stream" }, { first + ".pdf", html(first) } };
		JSONArray saved = record.getJSONArray("files");
		assertEquals(files.length, saved.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i][0], saved.getJSONObject(i).get("name"));
			// Sizes are UTF-8 byte counts. For the certificate, whose heading is Chinese, the byte
			// count is larger than its character count.
			assertEquals(files[i][1].getBytes("UTF-8").length, saved.getJSONObject(i).get("size"));
			// sha256Hex of a String hashes its UTF-8 bytes, matching the hash the server takes of
			// the received part.
			assertEquals(DigestUtils.sha256Hex(files[i][1]), saved.getJSONObject(i).get("sha256"));
		}
	}

	@Test
	public void certificateHtmlNamesRecordFieldsAndFiles() {
		String recordNo = save("item", "html", null);
		JSONObject file = ((JSONObject) client.getRecord(recordNo).getData()).getJSONArray("files")
				.getJSONObject(0);
		String html = html(recordNo);
		// "4 bytes" comes from the attachment written by save, and the sha256 is read from the
		// stored record rather than computed here.
		for (String part : new String[] { recordNo, "item", "kind", "t-html", "a.txt", "4 bytes",
				file.getString("sha256") }) {
			assertTrue(part, html.contains(part));
		}
	}

	@Test
	public void certificateUrlServesTheCertificate() throws Exception {
		String recordNo = save("item", "url", null);
		String url = (String) client.getCertificatesUrlByRecordNo(recordNo).getData();
		CloseableHttpClient httpClient = HttpClients.createDefault();
		// The page at the certificate URL must be, byte for byte, the HTML that
		// getCertificatesHtmlCodeByRecordNo returns.
		assertArrayEquals(html(recordNo).getBytes("UTF-8"),
				(byte[]) HttpUtilsCommon.get(httpClient, url).get("bytes"));
		httpClient.close();
	}

	@Test
	public void httpUtilsFetchBytesTypeAndLength() throws Exception {
		String recordNo = save("item", "fetch", null);
		String url = (String) client.getCertificatesUrlByRecordNo(recordNo).getData();
		byte[] html = html(recordNo).getBytes("UTF-8");
		CloseableHttpClient httpClient = HttpClients.createDefault();
		Map<String, Object> got = HttpUtilsCommon.get(httpClient, url);
		// The map from HttpUtilsCommon holds bytes, fileType and length. length is a Long, hence
		// the casts, since an Integer and a Long of the same value are not equal under
		// assertEquals.
		assertEquals("pdf", got.get("fileType"));
		assertEquals((long) html.length, got.get("length"));
		// post on the same URL must give the same bytes as get.
		Map<String, Object> posted = HttpUtilsCommon.post(httpClient, url, null, null);
		byte[] bytes = (byte[]) posted.get("bytes");
		assertArrayEquals(html(recordNo).getBytes("UTF-8"), bytes);
		assertEquals((long) bytes.length, posted.get("length"));
		// A body sent with no charset comes back as the bytes that were sent.
		byte[] text = "保全证书".getBytes("UTF-8");
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, text.length);
			exchange.getResponseBody().write(text);
			exchange.close();
		});
		plain.start();
		String plainUrl = "http://127.0.0.1:" + plain.getAddress().getPort();
		posted = HttpUtilsCommon.post(httpClient, plainUrl, null, null);
		plain.stop(0);
		assertArrayEquals(text, (byte[]) posted.get("bytes"));
		assertEquals((long) text.length, posted.get("length"));
		httpClient.close();
	}

	@Test
	public void downloadWritesTheCertificateDocument() throws Exception {
		String recordNo = save("item", "download", null);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The download writes the certificate HTML itself into os, as UTF-8.
		assertEquals(100000, client.downloadByRecordNo(recordNo, os).getCode());
		assertEquals(html(recordNo), os.toString("UTF-8"));
		os = new ByteArrayOutputStream();
		// A record number no test reaches gives 100095, and os must stay empty.
		assertEquals(100095, client.downloadByRecordNo("R99999999", os).getCode());
		assertEquals(0, os.size());
	}

	@Test
	public void preserveDataListFiltersPagesAndPicksBizfields() {
		// No other test uses listItem, which matters because all tests share the server's records.
		// Of these four saves, only the first two match itemKey listItem and kind a.
		save("listItem", "a", null);
		String second = save("listItem", "a", null);
		save("listItem", "b", null);
		save("otherItem", "a", null);
		// pageSize 1 and pageNo 2 select the second match, the record saved as second, while total
		// counts both matches. bizfields keeps only title in each entry.
		AospRequest request = AospRequest.create().addField("pageSize", 1).addField("pageNo", 2)
				.addField("kind", "a").addField("bizfields", Arrays.asList("title"));
		request.setItemKey("listItem");
		JSONObject page = (JSONObject) client.getPreserveDataList(request).getData();
		assertEquals(2, page.get("total"));
		JSONObject entry = page.getJSONArray("list").getJSONObject(0);
		assertEquals(second, entry.get("recordNo"));
		assertEquals("t-a", entry.get("title"));
		assertFalse(entry.containsKey("kind"));
	}

	@Test
	public void notaryProvincesAndCities() {
		JSONArray provinces = (JSONArray) client.getNotaryProvice().getData();
		// Index 2 is the third province, id 44. Its three cities begin with 广州市, and an unknown id
		// such as 99 gives 110031.
		assertEquals("44", provinces.getJSONObject(2).get("id"));
		JSONArray cities = (JSONArray) client.getNotaryCityByProviceId("44").getData();
		assertEquals(3, cities.size());
		assertEquals("广州市", cities.getJSONObject(0).get("name"));
		assertEquals(110031, client.getNotaryCityByProviceId("99").getCode());
	}

	@Test
	public void notaryApplyThenCancelAndStatusInOrder() {
		// Only the first record has a clientDataId, notary-1, which is used later to find it
		// without its record number.
		String first = save("item", "notary", "notary-1");
		String second = save("item", "notary", null);
		JSONObject applied = (JSONObject) client.applyOrCancelNotary(first, "110101199001011234",
				null, Collections.singletonMap("userName", "张三")).getData();
		assertEquals("applied", applied.get("status"));
		// Statuses come back in the order the record numbers are given, so second comes first. A
		// record that was never applied reports none.
		JSONArray statuses = (JSONArray) client.getNotaryStatusByRecordNos(second + "," + first)
				.getData();
		assertEquals(second, statuses.getJSONObject(0).get("recordNo"));
		assertEquals("none", statuses.getJSONObject(0).get("status"));
		assertEquals("applied", statuses.getJSONObject(1).get("status"));
		// The same call with only the dataId cancels, because the record's status was applied;
		// calling it once more would apply it again.
		JSONObject cancelled = (JSONObject) client.applyOrCancelNotary(null, "110101199001011234",
				"notary-1", null).getData();
		assertEquals(first, cancelled.get("recordNo"));
		assertEquals("cancelled", cancelled.get("status"));
	}

	@Test
	public void configurationSetsTimeoutAndRetriesAndCloseEndsTheClient() throws Exception {
		// A server that accepts but never answers: one retry after a 300 ms timeout, not the
		// default three after 50 s.
		ServerSocket silent = new ServerSocket(0);
		AospClientConfiguration conf = new AospClientConfiguration();
		conf.setSocketTimeout(300);
		conf.setMaxErrorRetry(1);
		AospClient slow = new AospClient("http://127.0.0.1:" + silent.getLocalPort(), "testKey",
				"testSecret", conf);
		long start = System.currentTimeMillis();
		assertEquals(100001, slow.getNotaryProvice().getCode());
		long took = System.currentTimeMillis() - start;
		assertTrue(String.valueOf(took), took >= 1000 && took < 5000);
		silent.close();
		slow.close();
		// After close, a call still returns 100001 rather than throwing.
		assertEquals(100001, slow.getNotaryProvice().getCode());
	}

	@Test
	public void errorPaths() throws Exception {
		// A server that is down: no retry with maxErrorRetry 0.
		ServerSocket closed = new ServerSocket(0);
		String down = "http://127.0.0.1:" + closed.getLocalPort();
		closed.close();
		AospClientConfiguration noRetry = new AospClientConfiguration();
		noRetry.setMaxErrorRetry(0);
		AospClient offline = new AospClient(down, "testKey", "testSecret", noRetry);
		assertEquals(100001, offline.getRecord("R1").getCode());
		// A missing attachment is found before anything is sent.
		assertEquals(110065,
				offline.save(AospRequest.create().addFile("/no/such/file", "x.txt")).getCode());
		offline.close();

		AospClient wrongSecret = new AospClient(server.getAddress(), "testKey", "other");
		// The wrong secret makes the signature differ from the one the server computes, so the
		// server answers 110018, a code that isClientError accepts.
		int code = wrongSecret.save(AospRequest.create().addField("a", 1)).getCode();
		assertEquals(110018, code);
		assertTrue(AospHelper.isClientError(code));
		wrongSecret.close();

		// Server-side errors come back as response codes, not exceptions. An unknown record gives
		// 100095, a missing pageSize gives 100070 and, with pageSize present, a missing pageNo
		// gives 100071.
		assertEquals(100095, client.getRecord("R99999999").getCode());
		AospRequest noPageSize = AospRequest.create().addField("pageNo", 1);
		assertEquals(100070, client.getPreserveDataList(noPageSize).getCode());
		AospRequest noPageNo = AospRequest.create().addField("pageSize", 1);
		assertEquals(100071, client.getPreserveDataList(noPageNo).getCode());

		final Map<String, String> none = null;
		// Blank or null arguments are refused in the client with AospException 110030. This covers
		// record numbers, the record number list, a blank dataId together with a blank recordNo,
		// and a blank ID number.
		assertThrows(110030, () -> client.getCertificatesHtmlCodeByRecordNo(" "));
		assertThrows(110030, () -> client.getCertificatesUrlByRecordNo(null));
		assertThrows(110030, () -> client.downloadByRecordNo("", new ByteArrayOutputStream()));
		assertThrows(110030, () -> client.getNotaryStatusByRecordNos(""));
		assertThrows(110030, () -> client.applyOrCancelNotary("", "id", " ", none));
		assertThrows(110030, () -> client.applyOrCancelNotary("R1", " ", null, none));
		// Unlike the AospClient calls above, HttpUtilsCommon throws: AospException 100094 when the
		// URL's server is down.
		assertThrows(100094, () -> HttpUtilsCommon.get(HttpClients.createDefault(), down));
	}
}
