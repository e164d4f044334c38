package alibaba.drcnet.config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects user parameters and renders them as a URL-encoded query string in insertion order.
 */
public class UserConfig {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void setParam(String key, String value) {
		this.params.put(key, value);
	}

	public String toUrlString() throws UnsupportedEncodingException {
		StringBuilder url = new StringBuilder();
		for (Map.Entry<String, String> param : this.params.entrySet()) {
			if (url.length() > 0) {
				url.append('&');
			}
			// Keys and values are encoded separately, so "user"="tester" and "filter"="db=a&b"
			// give "user=tester&filter=db%3Da%26b"; setting a key again replaces its value but
			// keeps its first position.
			url.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return url.toString();
	}
}
