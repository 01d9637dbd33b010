package com.calvatro.hbase;

import org.apache.hadoop.hbase.HConstants;

/**
 * The timestamp of the cells an entity writes: chosen by HBase, or given by the entity.
 */
public class VersionInfo {
	private final boolean userDefined;
	private final long version;

	/**
	 * HBase chooses the version.
	 */
	public VersionInfo() {
		// LATEST_TIMESTAMP lets the region server stamp the cell with its own time.
		this(false, HConstants.LATEST_TIMESTAMP);
	}

	/**
	 * Every cell of the put gets this timestamp, e.g. 1000 in HbaseDaoTest.
	 */
	public VersionInfo(long version) {
		this(true, version);
	}

	private VersionInfo(boolean userDefined, long version) {
		this.userDefined = userDefined;
		this.version = version;
	}

	public boolean isUserDefined() {
		return userDefined;
	}

	public long getVersion() {
		return version;
	}
}
