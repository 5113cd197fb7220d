/*
 * A client for a remote record service that sends each call as an HTTP POST to a path under
 * apiAddress and turns the JSON reply into an AospResponse. The constructor builds one pooled
 * HttpClient, and every method except downloadByRecordNo sends its requests through it until
 * close() shuts it. Most methods build the request through HttpPostUtils and parse the reply with
 * JsonUtils. Transport or parse failures become an AospResponseCode, and any code other than
 * _100000 replaces the parsed reply with AospResponse.create(code). Blank required arguments throw
 * AospException before any request is sent.
 */
package com.talrebex.aosp.client;

import com.talrebex.aosp.dto.AospFile;
import com.talrebex.aosp.dto.AospRequest;
import com.talrebex.aosp.dto.AospResponse;
import com.talrebex.aosp.dto.AospResponseCode;
import com.talrebex.aosp.enums.EncryptionAlgorithm;
import com.talrebex.aosp.exception.AospException;
import com.talrebex.aosp.utils.DateUtils;
import com.talrebex.aosp.utils.HttpPostUtils;
import com.talrebex.aosp.utils.JsonUtils;
import com.talrebex.aosp.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AospClient {

	private static final Log logger = LogFactory.getLog(AospClient.class);

	/**
	 * Built once by initHttpClient from conf and closed by close(); downloadByRecordNo creates its
	 * own client instead of using this one.
	 */
	private CloseableHttpClient httpClient;

	private String partnerKey;

	/**
	 * Only save passes the secret to request building; the other calls send partnerKey alone.
	 */
	private String secret;

	private String apiAddress;

	/**
	 * Like captureUserId, this only affects requests built by save.
	 */
	private EncryptionAlgorithm encryptionAlgorithm;

	/**
	 * Never null after construction; supplies the timeouts, pool size and retry count.
	 */
	private AospClientConfiguration conf;

	/**
	 * May be null; it is only passed along by save.
	 */
	private String captureUserId;

	public AospClient(String apiAddress, String partnerKey, String secret) {
		this(apiAddress, partnerKey, secret, EncryptionAlgorithm.PLAINT_TEXT,
				new AospClientConfiguration(), null);
	}

	public AospClient(String apiAddress, String partnerKey, String secret,
			EncryptionAlgorithm encryptionAlgorithm) {
		// A null conf here is replaced with a default configuration by the main constructor.
		this(apiAddress, partnerKey, secret, encryptionAlgorithm, null, null);
	}
	
	public AospClient(String apiAddress, String partnerKey, String secret,AospClientConfiguration conf) {
		this(apiAddress, partnerKey, secret, EncryptionAlgorithm.PLAINT_TEXT,
				conf, null);
	}
	
	
	public AospClient(String apiAddress, String partnerKey, String secret,String captureUserId) {
		this(apiAddress, partnerKey, secret, EncryptionAlgorithm.PLAINT_TEXT,
				new AospClientConfiguration(), captureUserId);
	}
	
	public AospClient(String apiAddress, String partnerKey, String secret,
			EncryptionAlgorithm encryptionAlgorithm,String captureUserId) {
		this(apiAddress, partnerKey, secret, encryptionAlgorithm, new AospClientConfiguration(), captureUserId);
	}
	
	
	public AospClient(String apiAddress, String partnerKey, String secret,
			EncryptionAlgorithm encryptionAlgorithm, AospClientConfiguration conf) {
		this(apiAddress, partnerKey, secret, encryptionAlgorithm, conf,null);
	}

	/**
	 * Every other constructor delegates here.
	 */
	public AospClient(String apiAddress, String partnerKey, String secret,
			EncryptionAlgorithm encryptionAlgorithm, AospClientConfiguration conf,String captureUserId) {
		this.apiAddress = apiAddress;
		this.partnerKey = partnerKey;
		this.secret = secret;
		// The null check must come before initHttpClient, which reads timeouts and pool sizes from
		// conf.
		if (conf == null) {
			conf = new AospClientConfiguration();
		}
		this.conf = conf;
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.captureUserId=captureUserId;
		// Runs last because it needs apiAddress and conf already set.
		initHttpClient();
	}

	/**
	 * 上传文件
	 * 
	 * @param aospRequest
	 * @return
	 */
	public AospResponse save(AospRequest aospRequest) {
		// Stays null if the server returns a null body without an error, and null is then what the
		// caller gets.
		AospResponse aospResponse = null;
		AospResponseCode aospResponseCode = null;
		// A missing attachment gives _110065 without any network call.
		if (!validateFile(aospRequest)) {
			logger.error("附件不存在" + aospRequest);
			aospResponseCode = AospResponseCode._110065;
		} else {
			// The whole request, together with the secret, encryption choice and capture user,
			// goes through createHttpPostAll rather than the plain parameter form used elsewhere.
			HttpPost httpPost = HttpPostUtils.createHttpPostAll("/save", apiAddress, partnerKey,
					secret, encryptionAlgorithm, captureUserId, aospRequest, httpClient);
			String result = null;
			try {
				result = HttpPostUtils.execute(httpClient, httpPost);
				if (result != null) {
					try {
						aospResponse = JsonUtils.jsonToBean(result, AospResponse.class);
						// Any exception while parsing the JSON or mapping its code ends in _100006
						// rather than the transport codes below.
						aospResponseCode = AospResponseCode.valueOf(aospResponse.getCode());
					} catch (Exception e) {
						logger.error(e + "," + aospRequest, e);
						aospResponseCode = AospResponseCode._100006;
					}
				}
			} catch (ClientProtocolException e) {
				logger.error(e + "," + aospRequest, e);
				aospResponseCode = AospResponseCode._100003;
			} catch (IOException e) {
				logger.error(e + "," + aospRequest, e);
				aospResponseCode = AospResponseCode._100001;
			} finally {
				if (httpPost != null) {
					// abort() runs on every path, so the request is ended whether execution or
					// parsing succeeded or failed.
					httpPost.abort();
				}
			}
		}
		if (aospResponseCode != null) {
			// A success code keeps the server's parsed response with its data; any other code
			// yields a response holding only that code.
			if (!AospResponseCode._100000.equals(aospResponseCode)) {
				aospResponse = AospResponse.create(aospResponseCode);
			}
		}
		return aospResponse;
	}

	/**
	 * Accepts a null or empty file list. Each file passes if it has a non-empty URL, an existing
	 * file at fileFullPath, an input stream, or an existing File object. The first file that has
	 * none of these stops the loop with false. For example, a file whose full path does not exist
	 * but which has an input stream still passes.
	 */
	private boolean validateFile(AospRequest aospRequest) {
		boolean fileValidateTag = true;
		final List<AospFile> files = aospRequest.getFiles();
		if (files != null && !files.isEmpty()) {
			for (AospFile file : files) {
				if (file.getUrl() != null && !"".equals(file.getUrl())) {
					fileValidateTag = true;
				} else {
					if (!StringUtils.isBlank(file.getFileFullPath())) {
						File concreteFile = new File(file.getFileFullPath());
						if (concreteFile.exists()) {
							fileValidateTag = true;
						} else {
							// The empty branch means the file passes through its stream or File
							// object.
							if ((file.getInputStream() != null)
									|| (file.getFile() != null && file.getFile().exists())) {

							} else {
								fileValidateTag = false;
								break;
							}
						}
					} else if (file.getInputStream() == null
							&& !(file.getFile() != null && file.getFile().exists())) {
						fileValidateTag = false;
						break;
					}
				}
			}
		}
		return fileValidateTag;
	}

	/**
	 * 根据保全编号查询记录
	 * 
	 * @param recordNo
	 * @return
	 */
	public AospResponse getRecord(String recordNo) {
		// Unlike the other calls, the parsed reply is returned as is, whatever code the server put
		// in it.
		AospResponse aospResponse = null;
		AospResponseCode aospResponseCode = null;
		final String URL = "/getrecordinfo";
		String result = null;
		HttpPost httpPost = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("recordNo", recordNo);
			
			httpPost = HttpPostUtils.createHttp4Params(URL, apiAddress, partnerKey, params);
		} catch (IOException e1) {
			// A failure while building the request is thrown rather than returned, with an
			// exception carrying a request that holds only the recordNo.
			AospRequest request = new AospRequest();
			request.setRecordNo(recordNo);
			throw new AospException(request, AospResponseCode._100007.getCode(), e1.getMessage(), e1);
		}

		if (aospResponseCode == null) {
			try {
				result = HttpPostUtils.execute(httpClient, httpPost);
				if (result != null) {
					aospResponse = JsonUtils.jsonToBean(result, AospResponse.class);
				}
			} catch (ClientProtocolException e) {
				// ClientProtocolException is caught before its parent IOException, so protocol
				// errors map to _100003 and other I/O errors to _100001.
				logger.error(e + ",recordNo:" + recordNo);
				aospResponseCode = AospResponseCode._100003;

			} catch (IOException e) {
				logger.error(e + ",recordNo:" + recordNo);
				aospResponseCode = AospResponseCode._100001;
			}
		}

		if (aospResponseCode != null) {
			aospResponse = AospResponse.create(aospResponseCode);
		}
		return aospResponse;
	}

	/**
	 * 返回预览定制报告HTML片段
	 * 
	 * @param recordNo
	 * @return
	 */
	public AospResponse getCertificatesHtmlCodeByRecordNo(String recordNo) {

		final String URL = "/getPresertCertHtmlCode";
		HttpPost httpPost = null;
		String result = null;
		AospResponseCode aospResponseCode = null;
		AospResponse aospResponse = null;
		// A blank recordNo throws at once instead of returning an error response.
		if (StringUtils.isBlank(recordNo)) {
			throw new AospException(AospResponseCode._110030.getCode(), "recordNo不能为空");
		}

		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("recordNo", recordNo);
			httpPost = HttpPostUtils.createHttp4Params(URL, apiAddress, partnerKey, params);
			result = HttpPostUtils.execute(httpClient, httpPost);
			if (StringUtils.isNotBlank(result)) {
				aospResponse = JsonUtils.jsonToBean(result, AospResponse.class);
				aospResponseCode = AospResponseCode.valueOf(aospResponse.getCode());
			}

		} catch (Exception e) {
			logger.error(e + ",recordNo:" + recordNo);
			aospResponseCode = AospResponseCode._100001;
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}

		if (aospResponseCode != null) {
			if (!AospResponseCode._100000.equals(aospResponseCode)) {
				aospResponse = AospResponse.create(aospResponseCode);
			}
		}
		return aospResponse;
	}

	/**
	 * 返回预览定制报告URL链接
	 * 
	 * @param recordNo
	 * @return
	 */
	public AospResponse getCertificatesUrlByRecordNo(String recordNo) {

		final String URL = "/getPresertCertUrl";
		HttpPost httpPost = null;
		String result = null;
		AospResponseCode aospResponseCode = null;
		AospResponse aospResponse = null;
		// Same flow as the HTML call, but the request goes to the certificate URL path.
		if (StringUtils.isBlank(recordNo)) {
			throw new AospException(AospResponseCode._110030.getCode(), "recordNo不能为空");
		}

		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("recordNo", recordNo);
			httpPost = HttpPostUtils.createHttp4Params(URL, apiAddress, partnerKey, params);
			result = HttpPostUtils.execute(httpClient, httpPost);
			if (StringUtils.isNotBlank(result)) {
				aospResponse = JsonUtils.jsonToBean(result, AospResponse.class);
				aospResponseCode = AospResponseCode.valueOf(aospResponse.getCode());
			}

		} catch (Exception e) {
			logger.error(e + ",recordNo:" + recordNo);
			aospResponseCode = AospResponseCode._100001;
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}

		if (aospResponseCode != null) {
			if (!AospResponseCode._100000.equals(aospResponseCode)) {
				aospResponse = AospResponse.create(aospResponseCode);
			}
		}
		return aospResponse;
	}

	/**
	 * 根据保全编号下载保全文档
	 * 
	 * @param recordNo
	 * @param os
	 * @return
	 */
	public AospResponse downloadByRecordNo(String recordNo, OutputStream os) {

		if (StringUtils.isBlank(recordNo)) {
			throw new AospException(AospResponseCode._110030.getCode(), "recordNo不能为空");
		}
		// A fresh default client per call, so the timeouts, pool and retry handler from conf do
		// not apply here; it is closed in finally.
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost httpPost = new HttpPost(apiAddress + "/downLoadPreserveCert");
		// The request time goes in as a 14-digit yyyyMMddHHmmss string next to the partnerKey
		// header.
		httpPost.setHeader("reqtime", DateUtils.formatDate("yyyyMMddHHmmss", new Date()));
		httpPost.setHeader("partnerKey", partnerKey);
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("recordNo", recordNo));
		InputStream is = null;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));
			CloseableHttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			// An error, such as an unknown recordNo, comes back as the JSON answer instead of the
			// document: it is returned, and nothing is written to os.
			if (ContentType.APPLICATION_JSON.getMimeType()
					.equals(ContentType.getOrDefault(entity).getMimeType())) {
				return JsonUtils.jsonToBean(EntityUtils.toString(entity, "UTF-8"), AospResponse.class);
			}
			is = entity.getContent();
			// 从输入流中获取数据
			int len = 0;
			// Copies the body into os in 2048-byte chunks until read returns -1.
			byte[] data = new byte[2048];
			while (-1 != (len = is.read(data, 0, data.length))) {
				os.write(data, 0, len);
			}
			os.flush();
		} catch (UnsupportedEncodingException e) {
			// Unlike the other calls, I/O failures here are thrown as AospException with _100003
			// rather than returned.
			throw new AospException(AospResponseCode._100003.getCode(),
					"UnsupportedEncodingException");
		} catch (ClientProtocolException e) {
			throw new AospException(AospResponseCode._100003.getCode(), "ClientProtocolException");
		} catch (IOException e) {
			throw new AospException(AospResponseCode._100003.getCode(), "IOException");
		} finally {
			// os is closed on every path, including the JSON return above, so callers cannot write
			// to it afterwards. An IOException here throws and replaces any return value or
			// exception from the try block.
			try {
				if (null != os) {
					os.close();
				}
				httpclient.close();
			} catch (IOException e) {
				throw new AospException(AospResponseCode._100003.getCode(), "IOException");
			}

		}
		// Success returns an empty AospResponse; the document itself has gone to os.
		return AospResponse.create();

	}

	/**
	 * 获取保全列表
	 * 
	 * @param aospRequest
	 * @return
	 */
	public AospResponse getPreserveDataList(AospRequest aospRequest) {
		// A null request or data map throws inside the try and ends as _100001.
		HttpPost httpPost = null;
		String result = null;
		AospResponseCode aospResponseCode = null;
		AospResponse aospResponse = null;
		try {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			if (StringUtils.isNotBlank(aospRequest.getItemKey())) {
				paramsMap.put("itemKey", aospRequest.getItemKey());
			}
			Map<String, Object> map = aospRequest.getData();
			// The default is set first, so "no-bizfields" is sent whenever the data has no
			// bizfields entry.
			paramsMap.put("bizfields", "no-bizfields");
			// Data entries are copied over the map after itemKey, so a data key named itemKey
			// overwrites it.
			for (String s : map.keySet()) {
				paramsMap.put(s, map.get(s));
				if ("bizfields".equals(s)) {
					@SuppressWarnings("unchecked")
					List<String> bizfields = (List<String>) map.get(s);
					if (bizfields.size() > 0) {
						StringBuffer sb = new StringBuffer();
						for (String bizfield : bizfields) {
							sb.append(bizfield).append(",");
						}
						String bizfieldsString = sb.toString();
						// The list is joined with commas and the trailing comma dropped, e.g.
						// ["a", "b"] becomes "a,b". An empty list keeps the "no-bizfields"
						// default.
						paramsMap.put("bizfields",
								bizfieldsString.substring(0, bizfieldsString.length() - 1));
					} else {
						paramsMap.put("bizfields", "no-bizfields");
					}
				}
			}

			httpPost = HttpPostUtils.createHttp4Params("/getPreserveDataList", apiAddress,
					partnerKey, paramsMap);
			result = HttpPostUtils.execute(httpClient, httpPost);
			if (StringUtils.isNotBlank(result)) {
				aospResponse = JsonUtils.jsonToBean(result, AospResponse.class);
				aospResponseCode = AospResponseCode.valueOf(aospResponse.getCode());
			}
		} catch (Exception e) {
			logger.error(e);
			aospResponseCode = AospResponseCode._100001;
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}
		if (aospResponseCode != null) {
			if (!AospResponseCode._100000.equals(aospResponseCode)) {
				aospResponse = AospResponse.create(aospResponseCode);
			}
		}
		return aospResponse;
	}

	// =================公证接口==============================================

	/**
	 * 返回所有省份列表
	 * 
	 * @return
	 */
	public AospResponse getNotaryProvice() {
		// The request carries no form parameters.
		HttpPost httpPost = null;
		String result = null;
		AospResponseCode aospResponseCode = null;
		AospResponse aospResponse = null;
		try {
			httpPost = HttpPostUtils.createHttp4Params("/notary/getprovice", apiAddress,
					partnerKey, null);
			result = HttpPostUtils.execute(httpClient, httpPost);
			if (StringUtils.isNotBlank(result)) {
				aospResponse = JsonUtils.jsonToBean(result, AospResponse.class);
				aospResponseCode = AospResponseCode.valueOf(aospResponse.getCode());
			}
		} catch (Exception e) {
			logger.error(e);
			aospResponseCode = AospResponseCode._100001;
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}
		if (aospResponseCode != null) {
			if (!AospResponseCode._100000.equals(aospResponseCode)) {
				aospResponse = AospResponse.create(aospResponseCode);
			}
		}
		return aospResponse;
	}

	/**
	 * 根据省份ID返回市级城市
	 * 
	 * @param proviceId
	 * @return
	 */
	public AospResponse getNotaryCityByProviceId(String proviceId) {
		HttpPost httpPost = null;
		String result = null;
		AospResponseCode aospResponseCode = null;
		AospResponse aospResponse = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// The province id is sent under the key "id".
			params.put("id", proviceId);
			httpPost = HttpPostUtils.createHttp4Params("/notary/getcity", apiAddress, partnerKey,
					params);
			result = HttpPostUtils.execute(httpClient, httpPost);
			if (StringUtils.isNotBlank(result)) {
				aospResponse = JsonUtils.jsonToBean(result, AospResponse.class);
				aospResponseCode = AospResponseCode.valueOf(aospResponse.getCode());
			}
		} catch (Exception e) {
			logger.error(e);
			aospResponseCode = AospResponseCode._100001;
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}
		if (aospResponseCode != null) {
			if (!AospResponseCode._100000.equals(aospResponseCode)) {
				aospResponse = AospResponse.create(aospResponseCode);
			}
		}
		return aospResponse;
	}

	/**
	 * 批量查询公证状态
	 * @param recordNos
	 * @return
	 */

	public AospResponse getNotaryStatusByRecordNos(String recordNos) {
		HttpPost httpPost = null;
		String result = null;
		AospResponseCode aospResponseCode = null;
		AospResponse aospResponse = null;
		if (StringUtils.isBlank(recordNos)) {
			throw new AospException(AospResponseCode._110030.getCode(), "recordNos不能为空");
		}

		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// The string is sent unchanged as one parameter; it is not split or checked beyond
			// being non-blank.
			params.put("recordNos", recordNos);
			httpPost = HttpPostUtils.createHttp4Params("/notary/getNotaryStatusByRecordNos",
					apiAddress, partnerKey, params);
			result = HttpPostUtils.execute(httpClient, httpPost);
			if (StringUtils.isNotBlank(result)) {
				aospResponse = JsonUtils.jsonToBean(result, AospResponse.class);
				aospResponseCode = AospResponseCode.valueOf(aospResponse.getCode());
			}

		} catch (Exception e) {
			logger.error(e + ",recordNos:" + recordNos);
			aospResponseCode = AospResponseCode._100001;
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}

		if (aospResponseCode != null) {
			if (!AospResponseCode._100000.equals(aospResponseCode)) {
				aospResponse = AospResponse.create(aospResponseCode);
			}
		}
		return aospResponse;
	}

	/**
	 * 申请或取消公证
	 * @param recordNo
	 * @param userIdCard
	 * @param dataId
	 * @param otherInfo
	 * @return
	 */
	
	public AospResponse applyOrCancelNotary(String recordNo, String userIdCard,
			String dataId, Map<String, String> otherInfo) {
		HttpPost httpPost = null;
		String result = null;
		AospResponseCode aospResponseCode = null;
		AospResponse aospResponse = null;
		// At least one of recordNo and dataId must be non-blank, and userIdCard is always
		// required; both checks throw before any request.
		if (StringUtils.isBlank(recordNo) && StringUtils.isBlank(dataId)) {
			throw new AospException(AospResponseCode._110030.getCode(),
					"recordNo或者dataId两者必须要一个不能为空");
		}
		if (StringUtils.isBlank(userIdCard)) {
			throw new AospException(AospResponseCode._110030.getCode(), "userIdCard不能为空");
		}
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			if (StringUtils.isNotBlank(recordNo)) {
				params.put("recordNo", recordNo);
			}
			if (StringUtils.isNotBlank(dataId)) {
				params.put("dataId", dataId);
			}
			// The form key is spelled "userIdcard".
			params.put("userIdcard", userIdCard);
			if (otherInfo != null) {
				// Entries with blank values are skipped. Because they are added after the fixed
				// keys, an otherInfo key such as "recordNo" overwrites the fixed value.
				for (String info : otherInfo.keySet()) {
					if (StringUtils.isNotBlank(otherInfo.get(info))) {
						params.put(info, otherInfo.get(info));
					}
				}
			}
			httpPost = HttpPostUtils.createHttp4Params("/notary/applyOrCancelNotary", apiAddress,
					partnerKey, params);
			result = HttpPostUtils.execute(httpClient, httpPost);
			if (StringUtils.isNotBlank(result)) {
				aospResponse = JsonUtils.jsonToBean(result, AospResponse.class);
				aospResponseCode = AospResponseCode.valueOf(aospResponse.getCode());
			}

		} catch (Exception e) {
			logger.error(e + ",recordNo:" + recordNo);
			aospResponseCode = AospResponseCode._100001;
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}

		if (aospResponseCode != null) {
			if (!AospResponseCode._100000.equals(aospResponseCode)) {
				aospResponse = AospResponse.create(aospResponseCode);
			}
		}
		return aospResponse;
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		// Only the pooled client is closed, and downloads are unaffected. No method rebuilds it,
		// so calls through it after close() go to a closed client.
		if (httpClient != null) {
			try {
				httpClient.close();
			} catch (IOException e) {
				throw new AospException(AospResponseCode._100005.getCode(), e);
			}
		}
	}

	private void initHttpClient() {
		// The null guard means the client is built at most once per instance.
		if (httpClient == null) {
			SocketConfig socketConfig = SocketConfig.custom()
					.setSoTimeout(conf.getSocketTimeout()).setTcpNoDelay(true).build();
			PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
			connManager.setDefaultSocketConfig(socketConfig);
			// Registers the same socket settings for apiAddress on port 80; the default set above
			// already covers every other route.
			connManager.setSocketConfig(new HttpHost(apiAddress, 80), socketConfig);
			// The total and per-route limits are equal, so one route can take the whole pool; with
			// maxConnections 50, up to 50 requests can be open to the API host at once.
			connManager.setMaxTotal(conf.getMaxConnections());
			connManager.setDefaultMaxPerRoute(conf.getMaxConnections());
			// Waiting for a pooled connection is limited by the connect timeout, not a separate
			// value.
			RequestConfig defaultRequestConfig = RequestConfig.custom()
					.setSocketTimeout(conf.getSocketTimeout())
					.setConnectTimeout(conf.getConnectionTimeout())
					.setConnectionRequestTimeout(conf.getConnectionTimeout()).build();

			httpClient = HttpClients
					.custom()
					.setDefaultRequestConfig(defaultRequestConfig)
					.setConnectionManager(connManager)
					.setRetryHandler(new AospHttpRequestRetryHandler(conf))
					.build();

		}
	}

	/**
	 * The live object is returned; timeout and pool values were copied when the client was built,
	 * so changing them later has no effect, but the retry handler rereads the retry count on every
	 * failure.
	 */
	public AospClientConfiguration getConf() {
		return conf;
	}

	/**
	 * Decides after each IOException whether HttpClient should send the request again.
	 */
	class AospHttpRequestRetryHandler implements HttpRequestRetryHandler {
		private AospClientConfiguration conf;

		public AospHttpRequestRetryHandler(AospClientConfiguration conf) {
			this.conf = conf;
		}

		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			// executionCount is the number of attempts made so far. With maxErrorRetry 3, attempts
			// 1 to 3 are each retried after a one-second sleep on the caller's thread, so there
			// are at most four attempts. An interrupt during the sleep is thrown as AospException
			// with _100005.
			if (executionCount <= conf.getMaxErrorRetry()) {
				try {
					Thread.sleep(1000);
					return true;
				} catch (InterruptedException e) {
					throw new AospException(AospResponseCode._100005.getCode(), e);
				}
			}
			return false;
		}
	}

}
