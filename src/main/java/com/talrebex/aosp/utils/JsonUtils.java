/*
 * Two fastjson calls; HttpPostUtils signs and sends exactly the text that beanToJSON returns.
 */
package com.talrebex.aosp.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

	public static String beanToJSON(Object bean) {
		return JSON.toJSONString(bean);
	}

	public static <T> T jsonToBean(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

}
