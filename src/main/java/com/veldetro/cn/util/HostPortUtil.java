/*
 * Looks up each endpoint address by key, first among the JVM's system properties and then in a
 * table loaded once from the class path when the class initialises, so every instance reads the
 * same values.
 */
package com.veldetro.cn.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Addresses of the back end's endpoints, read from hostport.properties on the class path. A system
 * property of the same name takes the place of the file's value.
 */
public class HostPortUtil {

	private static final Properties SETTINGS = new Properties();

	static {
		// A missing resource gives a null stream, and load then throws, so the class fails to
		// initialise rather than starting with an empty table.
		try (InputStream in = HostPortUtil.class.getResourceAsStream("/hostport.properties")) {
			SETTINGS.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** URL of the query web service. */
	public String queryWs() {
		return setting("queryWs");
	}

	/** URL of the handle (insert / update / delete) web service. */
	public String handleWs() {
		return setting("handleWs");
	}

	/** URL of the query REST endpoint. */
	public String queryRest() {
		return setting("queryRest");
	}

	/** URL of the handle REST endpoint. */
	public String handleRest() {
		return setting("handleRest");
	}

	/** URL of the HDFS file web service, without a query string. */
	public String handleHDFSWs() {
		return setting("handleHDFSWs");
	}

	private static String setting(String name) {
		// Read on every call, so a system property set after the class has loaded still wins; a
		// key found in neither place gives null.
		return System.getProperty(name, SETTINGS.getProperty(name));
	}
}
