/*
 * Stand-in for the LogCollector library's HttpParameters (com.qihoo.linker.logcollector), which no
 * registry here serves: a small working replacement. The form fields sent with every log upload.
 */
package com.qihoo.linker.logcollector.upload;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParameters {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		params.put(key, value);
	}

	public Map<String, String> getParams() {
		return params;
	}
}
