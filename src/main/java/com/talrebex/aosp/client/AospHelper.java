package com.talrebex.aosp.client;

import com.talrebex.aosp.dto.AospRequest;
import com.talrebex.aosp.dto.AospResponseCode;
import com.talrebex.aosp.exception.AospException;
import com.talrebex.aosp.utils.JsonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper for classifying response codes and for writing a request to a file as JSON.
 */
public class AospHelper {
	/**
	 * Response codes for which isClientError returns true. The Integer values are copied in when
	 * the class loads, so a later AospResponseCode.setCode does not change which codes are in the
	 * set.
	 */
	private static final Set<Integer> CLIENT_ERROR_CODES = new HashSet<Integer>();

	static {
		// 110008 接入者密钥不正确
		CLIENT_ERROR_CODES.add(AospResponseCode._110008.getCode());
		// 110012 请求时间不能为空
		CLIENT_ERROR_CODES.add(AospResponseCode._110012.getCode());
		// 110013 请求时间格式不正确
		CLIENT_ERROR_CODES.add(AospResponseCode._110013.getCode());
		// 110014=请求时间无效
		CLIENT_ERROR_CODES.add(AospResponseCode._110014.getCode());
		// 110017 签名不能为空
		CLIENT_ERROR_CODES.add(AospResponseCode._110017.getCode());
		// 110018 签名不正确
		CLIENT_ERROR_CODES.add(AospResponseCode._110018.getCode());

		// 110019 签名不匹配
		CLIENT_ERROR_CODES.add(AospResponseCode._110019.getCode());
		// 110020 请求内容长度不能为空
		CLIENT_ERROR_CODES.add(AospResponseCode._110020.getCode());
		// 110021 请求内容长度格式不正确
		CLIENT_ERROR_CODES.add(AospResponseCode._110021.getCode());
		// 110022 请求内容长度不匹配
		CLIENT_ERROR_CODES.add(AospResponseCode._110022.getCode());
		// 110030 参数不能为空
		CLIENT_ERROR_CODES.add(AospResponseCode._110030.getCode());
		// 110031 参数不正确
		CLIENT_ERROR_CODES.add(AospResponseCode._110031.getCode());
		// 110062 接入者key为空
		CLIENT_ERROR_CODES.add(AospResponseCode._110062.getCode());

		CLIENT_ERROR_CODES.add(AospResponseCode._110016.getCode());
		CLIENT_ERROR_CODES.add(AospResponseCode._110065.getCode());
	}

	/**
	 * Returns true only for codes in CLIENT_ERROR_CODES; any other code, including an unknown one,
	 * gives false.
	 */
	public static boolean isClientError(int responseCode) {
		return CLIENT_ERROR_CODES.contains(responseCode);
	}

	private static final int WRITE_BUFFER_SIZE = 1024 * 4;

	/**
	 * Serialises the request to JSON and writes it to filePath, replacing any existing content.
	 * Missing parent directories are created first. An empty JSON string still leaves an empty
	 * file.
	 */
	public static void writeData(AospRequest request, String filePath) {
		// 每个字符按 UTF-8 编码最多占 3 个字节
		ByteBuffer writeBuffer = ByteBuffer.allocate(WRITE_BUFFER_SIZE * 3);
		File file = new File(filePath);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		String json = JsonUtils.beanToJSON(request);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);
		} catch (FileNotFoundException e) {
			// An open failure maps to 100069, the same code as a write failure.
			throw new AospException(request, AospResponseCode._100069.getCode(), e);
		}
		FileChannel fc = fos.getChannel();
		int begin = 0;
		int totalLen = json.length();
		try {
			// Writes in slices of at most 4096 chars, so each encoded slice fits the 12288-byte
			// buffer. For example, 10000 chars gives the slices 0–4096, 4096–8192 and 8192–10000.
			while (begin < totalLen) {
				int end = begin + WRITE_BUFFER_SIZE;
				if (end > totalLen) {
					end = totalLen;
				}
				// A surrogate pair cut here moves whole to the next slice, to be encoded as one.
				if (end < totalLen && Character.isHighSurrogate(json.charAt(end - 1))) {
					end--;
				}
				String each = json.substring(begin, end);
				begin = end;
				// clear and flip reset the buffer, so each slice starts at position 0 and only
				// that slice's bytes are written.
				writeBuffer.clear();
				writeBuffer.put(each.getBytes("UTF-8"));
				writeBuffer.flip();
				fc.write(writeBuffer);
			}
		} catch (IOException e) {
			throw new AospException(request, AospResponseCode._100069.getCode(), e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
					fc.close();
				} catch (IOException e) {
					// A close failure is reported as 100005, which is distinct from the 100069
					// used for open and write failures.
					throw new AospException(request, AospResponseCode._100005.getCode(), e);
				}
			}
		}
	}
}
