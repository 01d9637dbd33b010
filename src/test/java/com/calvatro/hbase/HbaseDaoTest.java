/*
 * Runs HbaseDao against the mini cluster shared through HbaseDaoExample.startHBase, with a fresh
 * "note" table for each test. Note maps to one row keyed by id; its transient fields are skipped
 * by the base mapping, so only id, text and stars become cells, and tests change them per instance
 * to vary version, WAL use, family and qualifier naming. DurabilityObserver runs inside the region
 * server and leaves the last put's durability in a static field for the test thread to read after
 * dao.put returns.
 */
package com.calvatro.hbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.calvatro.hbase.example.HbaseDaoExample;
import com.calvatro.rpc.handler.BizHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.DataAccessException;

public class HbaseDaoTest {
	private static final String TABLE = "note";
	private static HbaseDao dao;

	public static class Note extends HBaseEntity {
		String id;
		String text;
		Integer stars;
		/**
		 * Transient so fetchMappingInfos skips it; written as a cell, it would push the three-cell
		 * count checked in putWritesEveryCellAtTheEntitysVersion higher.
		 */
		transient VersionInfo version = new VersionInfo();
		transient boolean writeToWAL = true;
		transient String family = "n";
		/** Writes each field under its name and the row key, as "text_a". */
		transient boolean dynamicQualifiers;

		/**
		 * HBaseEntity.newInstance calls Class.newInstance, which needs this public no-arg
		 * constructor on a public static class.
		 */
		public Note() {
		}

		Note(String id, String text, Integer stars) {
			this.id = id;
			this.text = text;
			this.stars = stars;
		}

		@Override
		public String fetchHTableName() {
			return TABLE;
		}

		@Override
		public String singleFimaly() {
			return family;
		}

		@Override
		public String fetchRowkey() {
			return id;
		}

		@Override
		public boolean fetchWriteToWAL() {
			return writeToWAL;
		}

		@Override
		public VersionInfo fetchVersion() {
			return version;
		}

		@Override
		public Set<MappingInfo> fetchMappingInfos() {
			Set<MappingInfo> infos = super.fetchMappingInfos();
			if (!dynamicQualifiers) {
				return infos;
			}
			Set<MappingInfo> dynamic = new HashSet<MappingInfo>();
			for (MappingInfo info : infos) {
				// Keeps the field and static qualifier but adds a builder; for field text on row
				// "a" it gives "text_a", the qualifier read back in
				// putWritesUnderTheNameADynamicQualifierBuilds.
				dynamic.add(new MappingInfo(info.getField(), info.getQualifier(),
						entity -> info.getQualifier() + "_" + entity.fetchRowkey()));
			}
			return dynamic;
		}
	}

	/** Notes the durability of the last put the region server took. */
	public static class DurabilityObserver extends BaseRegionObserver {
		/**
		 * Static because HBase creates the observer from its class name, so the test can't reach
		 * the instance; volatile because a region server thread writes it and the test thread
		 * reads it.
		 */
		static volatile Durability lastPut;

		@Override
		public void prePut(ObserverContext<RegionCoprocessorEnvironment> context, Put put, WALEdit edit,
				Durability durability) {
			// Takes the Put's own durability, which the client sets, rather than the durability
			// argument.
			lastPut = put.getDurability();
		}
	}

	@BeforeClass
	public static void startHBase() throws Exception {
		// Sets global.config.path and writes the config file before HbaseUtil's configuration is
		// read for the dao.
		HbaseDaoExample.startHBase();
		dao = new HbaseDao(HbaseUtil.getConfiguration());
	}

	@Before
	public void createTable() throws Exception {
		HTableDescriptor table = new HTableDescriptor(TableName.valueOf(TABLE));
		// Keeping three versions lets puts at timestamps 1 and 2 of row "a" both survive for the
		// versions tests.
		table.addFamily(new HColumnDescriptor("n").setMaxVersions(3));
		table.addCoprocessor(DurabilityObserver.class.getName());
		// Loaded on the table, so prePut sees every put the tests make.
		HbaseUtil.getHBaseAdmin().createTable(table);
	}

	@After
	public void deleteTable() {
		// Each test then starts on an empty table, so getAll, find and doAnalyse see only that
		// test's rows.
		HbaseUtil.deleteTable(TABLE);
	}

	/**
	 * A fixed timestamp makes two puts of one row separate versions instead of letting HBase
	 * choose them.
	 */
	private static Note note(String id, String text, long version) {
		Note note = new Note(id, text, 1);
		note.version = new VersionInfo(version);
		return note;
	}

	private static List<String> ids(List<? extends HBaseEntity> entities) {
		List<String> ids = new ArrayList<String>();
		for (HBaseEntity entity : entities) {
			ids.add(entity.fetchRowkey());
		}
		return ids;
	}

	private static void putNotes(String... ids) {
		for (String id : ids) {
			dao.put(new Note(id, "text " + id, 1));
		}
	}

	@Test
	public void putWritesEveryCellAtTheEntitysVersion() throws Exception {
		dao.put(note("a", "hello", 1000L));
		List<Cell> cells = HbaseUtil.getHTable(TABLE).get(new Get(Bytes.toBytes("a"))).listCells();
		// One cell each for id, text and stars, all at timestamp 1000.
		assertEquals(3, cells.size());
		for (Cell cell : cells) {
			assertEquals(1000L, cell.getTimestamp());
		}
	}

	@Test
	public void putSkipsTheWalOnlyWhenTheEntitySaysSo() {
		Note note = new Note("a", "hello", 1);
		dao.put(note);
		assertEquals(Durability.USE_DEFAULT, DurabilityObserver.lastPut);
		note.writeToWAL = false;
		// Same row put again with writeToWAL false, so the observer should see SKIP_WAL instead of
		// USE_DEFAULT.
		dao.put(note);
		assertEquals(Durability.SKIP_WAL, DurabilityObserver.lastPut);
	}

	@Test
	public void putWritesUnderTheNameADynamicQualifierBuilds() throws Exception {
		Note note = new Note("a", "hello", 1);
		note.dynamicQualifiers = true;
		dao.put(note);
		byte[] value = HbaseUtil.getHTable(TABLE).get(new Get(Bytes.toBytes("a")))
				.getValue(Bytes.toBytes("n"), Bytes.toBytes("text_a"));
		assertArrayEquals(Bytes.toBytes("hello"), value);
	}

	@Test
	public void putWithAnEmptyRowKeyWritesNothing() {
		// An empty row key is not written, so a full read finds no rows.
		dao.put(new Note("", "hello", 1));
		assertTrue(dao.getAll(new Note()).isEmpty());
	}

	@Test
	public void batchPutStoresEveryEntityAndGetAllReadsThem() {
		dao.batchPut(Arrays.asList(new Note("a", "x", 1), new Note("b", "y", 2), new Note("c", "z", 3)));
		// Rows come back in row-key order, a, b, c.
		assertEquals(Arrays.asList("a", "b", "c"), ids(dao.<Note>getAll(new Note())));
	}

	@Test(expected = DataAccessException.class)
	public void batchPutFailsWhenTheWriteFails() {
		Note note = new Note("a", "x", 1);
		// The table has no family "missing", so the write fails and the dao is expected to raise
		// Spring's DataAccessException.
		note.family = "missing";
		dao.batchPut(Arrays.asList(note));
	}

	@Test
	public void getByRowKeyReadsTheFieldsIntoANewEntity() {
		dao.put(new Note("a", "hello", 5));
		Note query = new Note();
		// The query entity serves only as a template; the result is a new instance with text and
		// stars parsed from the cells.
		Note read = dao.getByRowKey("a", query);
		assertNotSame(query, read);
		assertEquals("hello", read.text);
		assertEquals(Integer.valueOf(5), read.stars);
	}

	@Test
	public void getByRowKeyForVersionsGivesAnEntityEachVersion() {
		dao.put(note("a", "first", 1L));
		dao.put(note("a", "second", 2L));
		// A set, since the order of versions is not asserted.
		Set<String> texts = new HashSet<String>();
		for (Note note : dao.<Note>getByRowKeyForVersions("a", new Note())) {
			texts.add(note.text);
		}
		assertEquals(new HashSet<String>(Arrays.asList("first", "second")), texts);
	}

	@Test
	public void findPagesFromTheStartRow() {
		putNotes("a", "b", "c", "d");
		// Start row "b" is included and the page holds two rows: b and c, not d.
		assertEquals(Arrays.asList("b", "c"), ids(dao.find(new Note(), "b", false, 2)));
	}

	@Test
	public void findMultiVersionGivesEveryVersionOfThePagedRows() {
		dao.put(note("a", "first", 1L));
		dao.put(note("a", "second", 2L));
		dao.put(note("b", "only", 1L));
		// The page of one row is row "a", whose two versions give two entities, both keyed "a";
		// row "b" falls outside the page.
		assertEquals(Arrays.asList("a", "a"), ids(dao.find(new Note(), "a", true, 1)));
	}

	@Test
	public void findBetweenStopsBeforeTheStopRow() {
		putNotes("a", "b", "c", "d");
		// The stop row "d" is left out: b and c.
		assertEquals(Arrays.asList("b", "c"), ids(dao.find(new Note(), "b", "d")));
	}

	/**
	 * The timeout stops a paging loop that never ends.
	 */
	@Test(timeout = 60000)
	public void doAnalyseHandsEachRowBeforeTheStopRowOnceAndOneResultAPage() {
		putNotes("a", "c", "d", "e", "f", "g");
		final List<String> handed = new ArrayList<String>();
		// Each call gets one page's entities in args[0]; the handler's result, here addAll's
		// boolean, is collected per page.
		BizHandler handler = args -> handed.addAll(ids((List<HBaseEntity>) args[0]));
		// Rows a, c, d, e before stop row "f", in pages of 2: [a, c] and [d, e], so two handler
		// results.
		List<Object> pages = dao.doAnalyse(new Note(), "a", "f", 2, false, handler, new ArrayList<Object>());
		assertEquals(Arrays.asList("a", "c", "d", "e"), handed);
		assertEquals(2, pages.size());
	}
}
