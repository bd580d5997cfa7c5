package com.ai.ipu.push.server.config;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings from push.properties on the classpath. A Java system property of the same name
 * overrides a key, and is read at each call.
 */
public class PushConfig {
	private static final Properties props = new Properties();

	static {
		InputStream in = PushConfig.class.getClassLoader().getResourceAsStream("push.properties");
		try {
			if (in != null) {
				props.load(in);
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("push.properties can't be read", e);
		}
	}

	/** The value of the key, or null when it is set nowhere. */
	public static String getValue(String key) {
		String value = System.getProperty(key, props.getProperty(key));
		return value == null ? null : value.trim();
	}

	public static int getIntValue(String key) {
		return Integer.parseInt(getValue(key));
	}

	public static boolean isCluster() {
		return Boolean.parseBoolean(getValue("cluster"));
	}

	public static boolean getEnableLog() {
		return Boolean.parseBoolean(getValue("enable.log"));
	}
}
