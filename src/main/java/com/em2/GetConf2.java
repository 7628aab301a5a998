package com.em2;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file once; getValue gives a key's value or null.
 */
public class GetConf2 {
	private Properties props = new Properties();

	public GetConf2(String fn) throws Exception {
		InputStream in = new FileInputStream(fn);
		try {
			props.load(in);
		} finally {
			in.close();
		}
	}

	public String getValue(String key) {
		return props.getProperty(key);
	}

	public void clear() {
		props.clear();
	}
}
