/*
 * On the first call of getSystemResource, builds one shared instance. It reads the key/value
 * settings in conf/SystemResource.ini and creates an object for each key that begins with
 * ".procedures.", storing it in the procedure table under the integer that follows that prefix.
 * Later calls return the same instance, so a setting changed through getProperties is seen by
 * every later reader.
 */
package com.decision.rp.ds;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The system's settings, loaded from conf/SystemResource.ini, and the table of the box's
 * procedures, each created from its line ".procedures.N = class name".
 */
public class SystemResource {

	private static SystemResource systemResource;

	public ProcedureTable procedures = new ProcedureTable();
	private Properties properties = new Properties();

	private SystemResource() throws Exception {
		FileInputStream fis = new FileInputStream("conf/SystemResource.ini");
		properties.load(fis);
		fis.close();
		Enumeration names = properties.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			if (name.startsWith(".procedures.")) {
				// For ".procedures.7" the key becomes Integer 7; a suffix that is not a number
				// throws NumberFormatException, which getSystemResource wraps in
				// IllegalStateException.
				Integer index = Integer.valueOf(name.substring(".procedures.".length()));
				procedures.put(index, Class.forName(properties.getProperty(name).trim()).newInstance());
			}
		}
	}

	/**
	 * Synchronized so concurrent first callers build only one instance; a failed load leaves the
	 * field null, so the next call tries the file again.
	 */
	public static synchronized SystemResource getSystemResource() {
		if (systemResource == null) {
			try {
				systemResource = new SystemResource();
			}
			catch (Exception e) {
				throw new IllegalStateException("Cannot load conf/SystemResource.ini", e);
			}
		}
		return systemResource;
	}

	public Properties getProperties() {
		return properties;
	}
}
