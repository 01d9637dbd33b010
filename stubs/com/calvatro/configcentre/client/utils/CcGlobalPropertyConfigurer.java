/*
 * Stand-in for the client of the config centre, a server that can't be had here. It reads the
 * pool's file from a local folder instead: <system property global.config.path>/<pool>/<fileName>,
 * written in the XML form of java.util.Properties.
 */
package com.calvatro.configcentre.client.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CcGlobalPropertyConfigurer {

	/**
	 * @param reload accepted for the callers' sake; this stand-in reads the file on every call
	 * @throws IOException when the file is missing or unreadable
	 */
	public static Properties loadConfigProperties(String pool, String fileName, boolean reload) throws IOException {
		File file = new File(new File(System.getProperty("global.config.path"), pool), fileName);
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.loadFromXML(in);
		} finally {
			in.close();
		}
		return properties;
	}
}
