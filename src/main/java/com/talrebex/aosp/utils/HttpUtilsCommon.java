/*
 * Runs HTTP POST form submissions and GET downloads through a CloseableHttpClient that the caller
 * supplies and keeps open. Each method returns a map holding the body under "bytes" and its size
 * as a Long under "length". GET also adds "fileType". Checked HTTP failures are logged, then
 * rethrown as AospException carrying code _100094 with the cause attached.
 */
package com.talrebex.aosp.utils;

import com.talrebex.aosp.dto.AospResponseCode;
import com.talrebex.aosp.exception.AospException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Aosp系统Http操作方法类
 */
public class HttpUtilsCommon {
    /**
     * Shared by both methods: debug for each request URI, error just before each rethrow.
     */
    private static final Log logger = LogFactory.getLog(HttpUtilsCommon.class);
    
    /**
     * Sends paramsMap as a URL-encoded form body; a null reqEncode falls back to UTF-8.
     */
    public static Map<String, Object> post(CloseableHttpClient httpclient, String url,
            Map<String, String> paramsMap, String reqEncode) {
        // Stays empty when the response has no entity, so callers must check for the "bytes" key.
        Map<String, Object> resMap = new HashMap<String, Object>();
        HttpPost httppost = new HttpPost(url);
    
        List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        // A null paramsMap sends an empty form instead of failing.
        if (paramsMap != null) {
            for (String key : paramsMap.keySet()) {
                formparams.add(new BasicNameValuePair(key,
                        paramsMap.get(key)));
            }
        }
        try {
            // A charset name the JVM does not know raises UnsupportedEncodingException, which ends
            // in the same error code as network failures.
            UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(formparams,
                    reqEncode == null ? "UTF-8" : reqEncode);
            httppost.setEntity(uefEntity);
            logger.debug("executing request " + httppost.getURI());
    
            // The client is neither created nor closed here; its lifetime belongs to the caller.
            CloseableHttpResponse response = httpclient.execute(httppost);
            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                   // The body's bytes as received, so text keeps the charset it was sent in.
                   byte[] bytes = EntityUtils.toByteArray(entity);
                   resMap.put("bytes", bytes);
                   // A 3-byte body gives length 3L, always equal to the array size.
                   resMap.put("length", Long.valueOf(bytes.length));
                }
            } finally {
                // Closing in finally releases the connection even when reading the body throws.
                response.close();
            }
        } catch (ClientProtocolException e) {
            logger.error("ClientProtocolException: " + e.getMessage());
            // All three handlers map to one code, so callers cannot tell the failure kinds apart
            // except through the cause.
            throw new AospException(AospResponseCode._100094.getCode(), e);
        } catch (UnsupportedEncodingException e) {
            logger.error("UnsupportedEncodingException: " + e.getMessage());
            throw new AospException(AospResponseCode._100094.getCode(), e);
        } catch (IOException e) {
            logger.error("IOException: " + e.getMessage());
            throw new AospException(AospResponseCode._100094.getCode(), e);
        }
        return resMap;
    }
    
    /**
     * Downloads the resource at url into memory as bytes, with a "fileType" entry and its length.
     */
    public static Map<String, Object> get(CloseableHttpClient httpclient, String url) {
        
        Map<String, Object> resMap = new HashMap<String, Object>();
        try {
            HttpGet httpget = new HttpGet(url);
            logger.debug("executing request " + httpget.getURI());
            CloseableHttpResponse response = httpclient.execute(httpget);
        
            HttpEntity entity = null;
            try {
                entity = response.getEntity();
    
                if (entity != null) {
                    byte[] bytes = EntityUtils.toByteArray(entity);
                    resMap.put("bytes", bytes);
                    resMap.put("fileType",
                            handleUrlFileSuffixType(ContentType.getOrDefault(entity)));
                    resMap.put("length", Long.valueOf(bytes.length));
                }
            } catch(Exception e) {
                logger.error("ClientProtocolException: " + e.getMessage());
                // AospException is thrown without a throws clause, so it is unchecked. It passes
                // the outer checked-exception handlers and still runs the finally.
                throw new AospException(AospResponseCode._100094.getCode(), e);
            } finally {
                if (entity != null) {
                    // Drains any unread content before close; after toByteArray the stream is
                    // normally already spent.
                    EntityUtils.consume(entity);
                }
                response.close();
            }
        } catch (ClientProtocolException e) {
            logger.error("ClientProtocolException: " + e.getMessage());
            throw new AospException(AospResponseCode._100094.getCode(), e);
        } catch (ParseException e) {
            logger.error("ParseException: " + e.getMessage());
            throw new AospException(AospResponseCode._100094.getCode(), e);
        } catch (IOException e) {
            logger.error("IOException: " + e.getMessage());
            throw new AospException(AospResponseCode._100094.getCode(), e);
        }
        // An empty map here means the server sent no entity.
        return resMap;
    }
    
    // The content type is ignored; every download is treated as a pdf.
    private static String handleUrlFileSuffixType(ContentType contType) {
        return "pdf";
    }
}
