/*
 * Checks HbaseUtil against the shared mini cluster: its configuration should carry the cluster's
 * ZooKeeper client port, and a table created through its admin should be found, opened under its
 * name and gone after deleteTable.
 */
package com.calvatro.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvatro.hbase.example.HbaseDaoExample;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.junit.BeforeClass;
import org.junit.Test;

public class HbaseUtilTest {
	private static HBaseTestingUtility hbase;

	@BeforeClass
	public static void startHBase() throws Exception {
		// Kept so the test can compare against the cluster's own configuration.
		hbase = HbaseDaoExample.startHBase();
	}

	@Test
	public void configurationComesFromTheConfigCentre() {
		// The port is fixed only when the cluster starts and reaches HbaseUtil through the file
		// startHBase writes.
		assertEquals(hbase.getConfiguration().get(HConstants.ZOOKEEPER_CLIENT_PORT),
				HbaseUtil.getConfiguration().get(HConstants.ZOOKEEPER_CLIENT_PORT));
	}

	@Test
	public void tablesAreFoundOpenedAndDeleted() throws Exception {
		HTableDescriptor table = new HTableDescriptor(TableName.valueOf("util_table"));
		table.addFamily(new HColumnDescriptor("f"));
		HbaseUtil.getHBaseAdmin().createTable(table);
		assertTrue(HbaseUtil.tableExists("util_table"));
		assertEquals("util_table", HbaseUtil.getHTable("util_table").getName().getNameAsString());

		HbaseUtil.deleteTable("util_table");
		assertFalse(HbaseUtil.tableExists("util_table"));
	}
}
