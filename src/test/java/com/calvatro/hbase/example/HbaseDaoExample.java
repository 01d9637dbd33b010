/*
 * Brings up HBase's mini cluster once per JVM and writes its ZooKeeper address where HbaseUtil's
 * configuration is read; HbaseDaoTest and HbaseUtilTest start the cluster through the same method.
 * main then creates the user table from User's own name and family, stores three users with put
 * and batchPut, reads one back, pages through them with find and doAnalyse, and finally drops the
 * table and stops the cluster.
 */
package com.calvatro.hbase.example;

import com.calvatro.hbase.HBaseEntity;
import com.calvatro.hbase.HbaseDao;
import com.calvatro.hbase.HbaseUtil;
import com.calvatro.rpc.handler.BizHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;

/**
 * Stores and reads a few users in HBase's mini cluster, started in this process, through the
 * configuration that HbaseUtil loads from the config centre.
 */
public class HbaseDaoExample {
	private static HBaseTestingUtility hbase;

	/**
	 * id, name and age become cells of family "info", and id is also the row key; the no-arg
	 * constructor lets newInstance build the entities that reads return.
	 */
	public static class User extends HBaseEntity {
		private String id;
		private String name;
		private Integer age;

		public User() {
		}

		public User(String id, String name, Integer age) {
			this.id = id;
			this.name = name;
			this.age = age;
		}

		@Override
		public String fetchHTableName() {
			return "example_user";
		}

		@Override
		public String singleFimaly() {
			return "info";
		}

		@Override
		public String fetchRowkey() {
			return id;
		}

		@Override
		public String toString() {
			return "User(" + id + ", " + name + ", " + age + ")";
		}
	}

	/**
	 * Starts the mini cluster once and writes the config centre's hbase-site.xml of pool
	 * calvatro/oma, with the cluster's ZooKeeper, under a local global.config.path.
	 */
	public static synchronized HBaseTestingUtility startHBase() throws Exception {
		// Checked under the class lock, so a second caller gets the running cluster instead of
		// starting another.
		if (hbase == null) {
			HBaseTestingUtility started = new HBaseTestingUtility();
			started.startMiniCluster();
			Configuration cluster = started.getConfiguration();
			Properties properties = new Properties();
			// Only the ZooKeeper quorum and client port are copied; the port is the one the
			// cluster picked when it started.
			properties.setProperty(HConstants.ZOOKEEPER_QUORUM, cluster.get(HConstants.ZOOKEEPER_QUORUM));
			properties.setProperty(HConstants.ZOOKEEPER_CLIENT_PORT, cluster.get(HConstants.ZOOKEEPER_CLIENT_PORT));
			File root = new File("target", "global.config.path");
			// The path matches pool calvatro/oma and file hbase-site.xml under global.config.path,
			// where loadConfigProperties looks.
			File file = new File(root, "calvatro/oma/hbase-site.xml");
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				// XML form, because the reader loads it with Properties.loadFromXML.
				properties.storeToXML(out, "HBase mini cluster");
			} finally {
				out.close();
			}
			// Set and the cluster kept only after the file is complete, so any reader resolving
			// the path finds it written.
			System.setProperty("global.config.path", root.getAbsolutePath());
			hbase = started;
		}
		return hbase;
	}

	public static void main(String[] args) throws Exception {
		startHBase();
		Configuration configuration = HbaseUtil.getConfiguration();
		User user = new User();
		// Built from the entity itself so the table and family match what the dao writes.
		HTableDescriptor table = new HTableDescriptor(TableName.valueOf(user.fetchHTableName()));
		table.addFamily(new HColumnDescriptor(user.singleFimaly()));
		HbaseUtil.getHBaseAdmin().createTable(table);

		HbaseDao dao = new HbaseDao(configuration);
		dao.put(new User("u1", "Ann", 31));
		dao.batchPut(Arrays.asList(new User("u2", "Bob", 45), new User("u3", "Cy", 27)));
		System.out.println("stored u1 with put, u2 and u3 with batchPut");
		// The unused user acts as the read template; the result prints through toString, such as
		// "User(u2, Bob, 45)".
		System.out.println("getByRowKey u2: " + dao.getByRowKey("u2", user));
		System.out.println("find from u1: " + dao.find(user, "u1", false, 10));
		// Stop row "u9" is left out, so u1 to u3 fall in pages of 2: [u1, u2] and [u3], giving
		// page sizes [2, 1].
		List<Object> pageSizes = dao.doAnalyse(user, "u1", "u9", 2, false, new BizHandler() {
			@Override
			public Object doHandle(Object[] args) {
				return ((List<?>) args[0]).size();
			}
		}, new ArrayList<Object>());
		System.out.println("doAnalyse, rows in each page of 2: " + pageSizes);

		// The table is dropped before the cluster stops.
		HbaseUtil.deleteTable(user.fetchHTableName());
		hbase.shutdownMiniCluster();
	}
}
