/*
 * Stand-in for the remote evidence-preservation service, which can't be had here. It answers the
 * paths that AospClient calls from what was saved, keeping records in memory, so
 * that the SDK's tests and the README's example run against it.
 * Start: PreservationServer <port> <partnerKey> <secret> (port 0 picks a free one).
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talrebex.aosp.dto.AospResponseCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.MultipartStream;

public class PreservationServer implements HttpHandler {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	// Each row: a province's id and name, then its cities' ids and names.
	private static final String[][] PROVINCES = {
			{ "11", "北京市", "1101", "东城区", "1102", "西城区" },
			{ "31", "上海市", "3101", "黄浦区", "3104", "徐汇区" },
			{ "44", "广东省", "4401", "广州市", "4403", "深圳市", "4404", "珠海市" } };

	// Parameters of /getPreserveDataList that are not field filters.
	private static final List<String> LIST_PARAMS = Arrays.asList("itemKey", "pageSize", "pageNo",
			"bizfields");

	private final HttpServer server;

	private final String partnerKey;

	private final String secret;

	private final Map<String, JSONObject> records = new LinkedHashMap<String, JSONObject>();

	private int lastRecordNo;

	public PreservationServer(int port, String partnerKey, String secret) throws IOException {
		this.partnerKey = partnerKey;
		this.secret = secret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		PreservationServer server = new PreservationServer(Integer.parseInt(args[0]), args[1],
				args[2]);
		System.out.println("Stand-in preservation service at " + server.getAddress());
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Headers headers = exchange.getRequestHeaders();
		byte[] body = read(exchange.getRequestBody());
		// The certificate URL that /getPresertCertUrl hands out, opened like a page.
		if (path.startsWith("/cert/") && records.containsKey(path.substring(6))) {
			send(exchange, "text/html; charset=UTF-8", certificate(records.get(path.substring(6))));
			return;
		}
		String key = headers.getFirst("partnerKey");
		Object data;
		if (key == null || key.trim().isEmpty()) {
			data = AospResponseCode._110062;
		} else if (!key.equals(partnerKey)) {
			data = AospResponseCode._110004;
		} else if ("/save".equals(path)) {
			data = save(headers, body);
		} else {
			data = answer(path, form(body), headers.getFirst("Host"));
		}
		AospResponseCode code = data instanceof AospResponseCode ? (AospResponseCode) data
				: AospResponseCode._100000;
		if (code == AospResponseCode._100000 && "/downLoadPreserveCert".equals(path)) {
			send(exchange, "text/html; charset=UTF-8", (String) data);
			return;
		}
		JSONObject answer = new JSONObject(true);
		answer.put("code", code.getCode());
		answer.put("msg", code.getMsg());
		if (code == AospResponseCode._100000) {
			answer.put("data", data);
		}
		send(exchange, "application/json; charset=UTF-8", answer.toJSONString());
	}

	/**
	 * The data of a success, or the AospResponseCode of an error.
	 */
	private Object answer(String path, Map<String, String> params, String host) {
		JSONObject record = records.get(params.get("recordNo"));
		switch (path) {
		case "/getrecordinfo":
			return record != null ? record : AospResponseCode._100095;
		case "/getPresertCertHtmlCode":
		case "/downLoadPreserveCert":
			return record != null ? certificate(record) : AospResponseCode._100095;
		case "/getPresertCertUrl":
			return record != null ? "http://" + host + "/cert/" + record.get("recordNo")
					: AospResponseCode._100095;
		case "/getPreserveDataList":
			return list(params);
		case "/notary/getprovice":
			JSONArray provinces = new JSONArray();
			for (String[] province : PROVINCES) {
				provinces.add(place(province[0], province[1]));
			}
			return provinces;
		case "/notary/getcity":
			for (String[] province : PROVINCES) {
				if (province[0].equals(params.get("id"))) {
					JSONArray cities = new JSONArray();
					for (int i = 2; i < province.length; i += 2) {
						cities.add(place(province[i], province[i + 1]));
					}
					return cities;
				}
			}
			return AospResponseCode._110031;
		case "/notary/getNotaryStatusByRecordNos":
			JSONArray statuses = new JSONArray();
			for (String recordNo : params.get("recordNos").split(",")) {
				if (!records.containsKey(recordNo.trim())) {
					return AospResponseCode._100095;
				}
				statuses.add(status(records.get(recordNo.trim())));
			}
			return statuses;
		case "/notary/applyOrCancelNotary":
			for (JSONObject other : records.values()) {
				if (record == null && params.get("dataId") != null
						&& params.get("dataId").equals(other.get("clientDataId"))) {
					record = other;
				}
			}
			if (record == null) {
				return AospResponseCode._100095;
			}
			record.put("notaryStatus",
					"applied".equals(record.get("notaryStatus")) ? "cancelled" : "applied");
			// userIdcard and the other fields of the application
			record.put("notary", params);
			return status(record);
		default:
			return AospResponseCode._110016;
		}
	}

	private Object save(Headers headers, byte[] body) throws IOException {
		byte[] boundary = headerParam(headers.getFirst("Content-Type"), "boundary").getBytes(UTF8);
		MultipartStream multipart = new MultipartStream(new ByteArrayInputStream(body), boundary,
				4096, null);
		multipart.setHeaderEncoding("UTF-8");
		String json = null;
		JSONArray files = new JSONArray();
		boolean next = multipart.skipPreamble();
		while (next) {
			String partHeaders = multipart.readHeaders();
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			multipart.readBodyData(part);
			if ("data".equals(headerParam(partHeaders, "name"))) {
				json = part.toString("UTF-8");
			} else {
				JSONObject file = new JSONObject(true);
				file.put("name", headerParam(partHeaders, "filename"));
				file.put("size", part.size());
				file.put("sha256", DigestUtils.sha256Hex(part.toByteArray()));
				files.add(file);
			}
			next = multipart.readBoundary();
		}
		String sign = DigestUtils.sha256Hex(json + headers.getFirst("reqtime") + secret);
		if (!sign.equals(headers.getFirst("sign"))) {
			return AospResponseCode._110018;
		}
		JSONObject request = JSON.parseObject(json);
		JSONObject record = new JSONObject(true);
		String recordNo = String.format("R%08d", ++lastRecordNo);
		record.put("recordNo", recordNo);
		for (String field : new String[] { "itemKey", "clientDataId", "dataType", "data",
				"captureUrls" }) {
			record.put(field, request.get(field));
		}
		record.put("captureUserId", headers.getFirst("captureUserId"));
		record.put("files", files);
		record.put("notaryStatus", "none");
		records.put(recordNo, record);
		JSONObject data = new JSONObject();
		data.put("recordNo", recordNo);
		return data;
	}

	private Object list(Map<String, String> params) {
		if (params.get("pageSize") == null || params.get("pageSize").trim().isEmpty()) {
			return AospResponseCode._100070;
		}
		if (params.get("pageNo") == null || params.get("pageNo").trim().isEmpty()) {
			return AospResponseCode._100071;
		}
		int pageSize = Integer.parseInt(params.get("pageSize"));
		int pageNo = Integer.parseInt(params.get("pageNo"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject record : records.values()) {
			boolean match = params.get("itemKey") == null
					|| params.get("itemKey").equals(record.get("itemKey"));
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (!LIST_PARAMS.contains(param.getKey()) && !param.getValue()
						.equals(String.valueOf(record.getJSONObject("data").get(param.getKey())))) {
					match = false;
				}
			}
			if (match) {
				found.add(record);
			}
		}
		List<String> bizfields = Arrays.asList(String.valueOf(params.get("bizfields")).split(","));
		JSONArray list = new JSONArray();
		for (JSONObject record : found.subList(Math.min((pageNo - 1) * pageSize, found.size()),
				Math.min(pageNo * pageSize, found.size()))) {
			JSONObject entry = new JSONObject(true);
			entry.put("recordNo", record.get("recordNo"));
			for (Map.Entry<String, Object> field : record.getJSONObject("data").entrySet()) {
				if (bizfields.contains("no-bizfields") || bizfields.contains(field.getKey())) {
					entry.put(field.getKey(), field.getValue());
				}
			}
			list.add(entry);
		}
		JSONObject page = new JSONObject(true);
		page.put("total", found.size());
		page.put("list", list);
		return page;
	}

	private static String certificate(JSONObject record) {
		StringBuilder html = new StringBuilder("<div class=\"certificate\"><h3>保全证书 ")
				.append(record.get("recordNo")).append("</h3><p>itemKey: ")
				.append(record.get("itemKey")).append("</p><table>");
		for (Map.Entry<String, Object> field : record.getJSONObject("data").entrySet()) {
			html.append("<tr><th>").append(field.getKey()).append("</th><td>")
					.append(field.getValue()).append("</td></tr>");
		}
		html.append("</table><ul>");
		for (Object file : record.getJSONArray("files")) {
			JSONObject f = (JSONObject) file;
			html.append("<li>").append(f.get("name")).append(", ").append(f.get("size"))
					.append(" bytes, SHA-256 ").append(f.get("sha256")).append("</li>");
		}
		return html.append("</ul></div>").toString();
	}

	private static JSONObject place(String id, String name) {
		JSONObject place = new JSONObject(true);
		place.put("id", id);
		place.put("name", name);
		return place;
	}

	private static JSONObject status(JSONObject record) {
		JSONObject status = new JSONObject(true);
		status.put("recordNo", record.get("recordNo"));
		status.put("status", record.get("notaryStatus"));
		return status;
	}

	// A parameter of a header, e.g. name="data", filename="a.txt" or boundary=xyz.
	private static String headerParam(String headers, String param) {
		Matcher matcher = Pattern.compile("\\b" + param + "=\"?([^\";]*)").matcher(headers);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static Map<String, String> form(byte[] body) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : new String(body, UTF8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int len; (len = in.read(buffer)) != -1;) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, String contentType, String body)
			throws IOException {
		byte[] bytes = body.getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
