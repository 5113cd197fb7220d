/*
 * Turns AospClient's calls into HttpPost objects and runs them. createHttpPost gives every POST
 * the time, partner key and SDK version headers. Then either createHttp4Params adds a URL-encoded
 * form or createHttpPostAll adds a signed multipart body, and execute sends the request and reads
 * the body as text. createHttpPostAll fetches URL attachments through the same client while it
 * builds the request, so an unreachable attachment URL fails before anything is sent.
 */
package com.talrebex.aosp.utils;

import com.talrebex.aosp.constants.AospConstants;
import com.talrebex.aosp.dto.AospFile;
import com.talrebex.aosp.dto.AospRequest;
import com.talrebex.aosp.enums.EncryptionAlgorithm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Builds and sends the POST requests of AospClient.
 */
public class HttpPostUtils {

	/**
	 * A POST to apiAddress + url carrying params as a UTF-8 form; a null map sends an empty form.
	 */
	public static HttpPost createHttp4Params(String url, String apiAddress, String partnerKey,
			Map<String, Object> params) throws IOException {
		HttpPost httpPost = createHttpPost(url, apiAddress, partnerKey);
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		if (params != null) {
			for (String key : params.keySet()) {
				// String.valueOf writes a null value as the text "null" and a list as its
				// toString, e.g. "[a, b]".
				formparams.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
			}
		}
		httpPost.setEntity(new UrlEncodedFormEntity(formparams, AospConstants.CHARSET_NAME));
		return httpPost;
	}

	/**
	 * A signed multipart POST: the request as JSON in the part "data", then one part
	 * "fileStream" for each file, in order. URL files are fetched here with httpClient.
	 */
	public static HttpPost createHttpPostAll(String url, String apiAddress, String partnerKey,
			String secret, EncryptionAlgorithm encryptionAlgorithm, String captureUserId,
			AospRequest aospRequest, CloseableHttpClient httpClient) {
		HttpPost httpPost = createHttpPost(url, apiAddress, partnerKey);
		// The JSON is built once and used both for the sign header and for the data part, so the
		// signature covers exactly the text that is sent. The REQ_TIME header read in the next
		// statement must already be set by createHttpPost, or getFirstHeader returns null.
		String json = JsonUtils.beanToJSON(aospRequest);
		// 签名 = sha256(请求内容 + 请求时间 + 密钥)
		httpPost.setHeader(AospConstants.SIGN, DigestUtils.sha256Hex(json
				+ httpPost.getFirstHeader(AospConstants.REQ_TIME).getValue() + secret));
		// encryptionAlgorithm must not be null, since name() is called on it.
		httpPost.setHeader(AospConstants.ENCRYPTION_ALGORITHM, encryptionAlgorithm.name());
		// With a null captureUserId the header is left out rather than sent empty.
		if (captureUserId != null) {
			httpPost.setHeader(AospConstants.CAPTURE_USERID, captureUserId);
		}
		// RFC6532 mode writes part headers as UTF-8, so a file name such as "合同.txt" reaches the
		// server intact, as AospClientTest checks.
		MultipartEntityBuilder builder = MultipartEntityBuilder.create()
				.setMode(HttpMultipartMode.RFC6532).setCharset(AospConstants.CHARSET);
		builder.addTextBody("data", json,
				ContentType.create("text/plain", AospConstants.CHARSET));
		// Parts are added in list order and all share one part name, so the receiver tells them
		// apart only by position and file name.
		for (AospFile file : aospRequest.getFiles()) {
			String fileName = file.getFileName();
			String suffix = file.getUrlFileSuffix();
			Map<String, Object> resMap = null;
			// A URL attachment is downloaded now, whole, into memory.
			if (StringUtils.isNotBlank(file.getUrl())) {
				resMap = "GET".equals(file.getUrlMethod())
						? HttpUtilsCommon.get(httpClient, file.getUrl())
						: HttpUtilsCommon.post(httpClient, file.getUrl(), null, null);
				if (StringUtils.isBlank(suffix)) {
					// The fetched fileType fills a blank suffix, e.g. "pdf" for a certificate URL.
					suffix = (String) resMap.get("fileType");
				}
				if (StringUtils.isBlank(fileName)) {
					// With no given name, the URL's last path segment names the file after any
					// query or fragment is cut: ".../cert/R00000001?x=1" gives "R00000001", and
					// with suffix "pdf" withSuffix makes "R00000001.pdf".
					String path = file.getUrl().replaceAll("[?#].*$", "");
					fileName = path.substring(path.lastIndexOf('/') + 1);
				}
			}
			String name = withSuffix(fileName, suffix);
			// A full path to an existing file comes first, then the File, as validateFile checks.
			File source = StringUtils.isNotBlank(file.getFileFullPath())
					? new File(file.getFileFullPath()) : null;
			if (source == null || !source.exists()) {
				source = file.getFile();
			}
			// Fetched bytes win over any path or File; the stream is used last, when there is
			// neither a fetched body nor an existing file.
			if (resMap != null) {
				builder.addBinaryBody(AospConstants.FILE_STREAM, (byte[]) resMap.get("bytes"),
						ContentType.DEFAULT_BINARY, name);
			} else if (source != null && source.exists()) {
				builder.addBinaryBody(AospConstants.FILE_STREAM, source, ContentType.DEFAULT_BINARY,
						name);
			} else {
				// A stream part is read only when the entity is written out during execute, so the
				// stream must stay open until then and its bytes can be sent only once.
				builder.addBinaryBody(AospConstants.FILE_STREAM, file.getInputStream(),
						ContentType.DEFAULT_BINARY, name);
			}
		}
		httpPost.setEntity(builder.build());
		return httpPost;
	}

	/**
	 * Sends httpPost and returns the answer's body as UTF-8 text, or null when it has none.
	 */
	public static String execute(CloseableHttpClient httpClient, HttpPost httpPost)
			throws ClientProtocolException, IOException {
		CloseableHttpResponse response = httpClient.execute(httpPost);
		try {
			HttpEntity entity = response.getEntity();
			// The body is decoded with the charset the response declares, falling back to
			// AospConstants.CHARSET.
			return entity == null ? null : EntityUtils.toString(entity, AospConstants.CHARSET);
		} finally {
			// Closing in finally releases the connection even when reading the body fails.
			response.close();
		}
	}

	// 公共请求头：请求时间、接入者key、SDK版本
	private static HttpPost createHttpPost(String url, String apiAddress, String partnerKey) {
		HttpPost httpPost = new HttpPost(apiAddress + url);
		// Local time to the second. createHttpPostAll signs this exact header value, so it must
		// not change after signing.
		httpPost.setHeader(AospConstants.REQ_TIME, DateUtils.formatDate("yyyyMMddHHmmss", new Date()));
		httpPost.setHeader(AospConstants.PARTNER_KEY, partnerKey);
		httpPost.setHeader(AospConstants.AOSP_SDK_VERSION_KEY, AospConstants.AOSP_SDK_VERSION_NO);
		return httpPost;
	}

	// A name with no extension takes the suffix, e.g. "report" and "pdf" give "report.pdf".
	private static String withSuffix(String fileName, String suffix) {
		// Any dot counts as an extension, so "v1.2" gets no suffix. A null name stays null, and a
		// blank suffix adds nothing.
		if (fileName == null || StringUtils.isBlank(suffix) || fileName.contains(".")) {
			return fileName;
		}
		return fileName + "." + suffix;
	}
}
