/*
 * Checks the connection layer and the paging helpers against real databases: the per-thread pool
 * in DataSourceManager, named sources in ConnectionUtils, result conversion in BaseDao, the
 * MapReduce page merge with its SQLParser and Aggregate parts, and block files in FSUtils. The
 * class-level setup creates and fills tables once, on the default source and on the source read
 * from the "part." settings. Every test starts and ends with closeAllConnection, so no pooled
 * connection or open transaction carries over from one test into the next. The one test that
 * changes a shared setting through TestSupport.setting puts the old value back in a finally block.
 */
package com.base.ds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.base.TestSupport;
import com.base.bigdata.Aggregate;
import com.base.bigdata.MapReduce;
import com.base.bigdata.Partition;
import com.base.bigdata.Record;
import com.base.bigdata.SQLParser;
import com.base.dao.BaseDao;
import com.base.fs.FSUtils;
import com.base.utils.ParaMap;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pool, named data sources, BaseDao, MapReduce and FSUtils on MariaDB and SQLite. */
public class DataTest {

	/**
	 * Runs once before any test and drops and recreates ds_t, mr_one, mr_two and dao_t, so rows
	 * from earlier runs are gone. mr_one holds ids 1, 4, 6 and 9, and mr_two holds 2, 5 and 7, so
	 * the two interleave when merged by id. dao_t has one row that covers int, decimal, date,
	 * timestamp, varchar and a null column for the conversion checks.
	 */
	@BeforeClass
	public static void tables() throws Exception {
		TestSupport.sql("drop table if exists ds_t", "create table ds_t(v int)",
				"drop table if exists mr_one", "drop table if exists mr_two",
				"create table mr_one(id bigint, name varchar(10))", "create table mr_two(id bigint, name varchar(10))",
				"insert into mr_one values (1,'a1'),(4,'a4'),(6,'a6'),(9,'a9')",
				"insert into mr_two values (2,'b2'),(5,'b5'),(7,'b7')",
				"drop table if exists dao_t",
				"create table dao_t(i int, d decimal(6,2), w decimal(6,2), dt date, ts timestamp null, s varchar(5), lob_x varchar(5), n int)",
				"insert into dao_t values (7, 2.5, 3.0, '2024-03-01', '2024-03-01 10:20:30', 'txt', 'big', null)");
		// part_t lives in the source read from the "part." settings, so it is created over a
		// separate connection that try-with-resources closes.
		try (Connection part = TestSupport.connect("part."); Statement st = part.createStatement()) {
			st.execute("drop table if exists part_t");
			st.execute("create table part_t(v int)");
		}
	}

	/**
	 * Running this both before and after each test gives every test an empty pool and closes
	 * whatever a test left open, even when the test fails midway.
	 */
	@Before
	@After
	public void release() {
		DataSourceManager.closeAllConnection();
	}

	@Test
	public void poolHandsOneConnectionPerThreadAndReusesIt() throws Exception {
		// Within one thread the pool returns the same wrapper until that wrapper is released. The
		// callers map counts one active connection and keeps, under the thread id, text that names
		// the calling test method.
		Connection first = DataSourceManager.getConnection();
		assertSame(first, DataSourceManager.getConnection());
		ParaMap callers = DataSourceManager.getCallers();
		assertEquals(1, callers.get("active"));
		assertTrue(callers.getString(Thread.currentThread().getId()).contains("poolHandsOneConnectionPerThreadAndReusesIt"));
		// commit also hands the connection back to the pool: active drops to 0 and idle rises to
		// 1. The next getConnection validates that idle connection and returns the same one, with
		// autocommit still off.
		DataSourceManager.commit();
		assertEquals(0, DataSourceManager.numberActive());
		assertEquals(1, DataSourceManager.numberIdle());
		DataSourceManager.printState();
		assertSame("validated and reused", first, DataSourceManager.getConnection());
		assertFalse(first.getAutoCommit());
		Connection[] other = new Connection[1];
		// A second thread gets a different connection, because the pool binds connections to
		// threads.
		Thread thread = new Thread(() -> other[0] = DataSourceManager.getConnection());
		thread.start();
		thread.join();
		assertNotSame(first, other[0]);
		// closeAllConnection closes the underlying JDBC connection as well as the wrapper and
		// empties the idle list.
		Connection real = ((WrapConnection) first).realConnection();
		DataSourceManager.closeAllConnection();
		assertTrue(real.isClosed());
		assertEquals(0, DataSourceManager.numberIdle());
		((WrapConnection) DataSourceManager.getConnection()).realClose();
		// realClose shuts the driver connection behind a wrapper that is still held, so the next
		// commit throws the driver's SQLException to the caller.
		try {
			DataSourceManager.commit();
			fail("a failed commit is reported");
		} catch (SQLException expected) {
		}
		// An unusable url makes opening a connection fail with IllegalStateException. The old url
		// is put back in finally so the later tests can still connect.
		String url = TestSupport.setting("url", "jdbc:none:base");
		try {
			DataSourceManager.getConnection();
			fail("a connection that can't be opened is reported");
		} catch (IllegalStateException expected) {
		} finally {
			TestSupport.setting("url", url);
		}
	}

	@Test
	public void rollbackDiscardsAndCommitKeepsWrites() throws Exception {
		// rollback drops the insert of 1 and commit keeps the insert of 2; counting through
		// TestSupport shows what was really stored.
		DataSourceManager.getConnection().createStatement().executeUpdate("insert into ds_t values (1)");
		DataSourceManager.rollback();
		assertEquals(0, TestSupport.count("select count(*) from ds_t where v=1"));
		DataSourceManager.getConnection().createStatement().executeUpdate("insert into ds_t values (2)");
		DataSourceManager.commit();
		assertEquals(1, TestSupport.count("select count(*) from ds_t where v=2"));
	}

	@Test
	public void wrapConnectionStaysOpenAndClearsItsStatements() throws Exception {
		// close on a WrapConnection leaves the real connection open for reuse. clearStatement
		// closes the statements the wrapper prepared, and the connection still validates
		// afterwards.
		WrapConnection conn = (WrapConnection) DataSourceManager.getConnection();
		PreparedStatement statement = conn.prepareStatement("select 1");
		conn.close();
		assertFalse(conn.realConnection().isClosed());
		conn.clearStatement();
		assertTrue(statement.isClosed());
		assertTrue(conn.validate());
	}

	@Test
	public void namedDataSourcesArePerThreadAndCommittedOnClose() throws Exception {
		// ConnectionUtils keeps one connection per name per thread. Its close commits and closes
		// those connections, so the row is visible from a fresh connection and the next request
		// for "part" opens a new one. An unknown name fails with IllegalStateException.
		Connection part = ConnectionUtils.getConnection("part");
		assertSame(part, ConnectionUtils.getConnection("part"));
		part.createStatement().executeUpdate("insert into part_t values (3)");
		ConnectionUtils.close();
		assertTrue(part.isClosed());
		try (Connection check = TestSupport.connect("part."); ResultSet rs = check.createStatement().executeQuery("select count(*) from part_t where v=3")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
		assertNotSame(part, ConnectionUtils.getConnection("part"));
		ConnectionUtils.close();
		try {
			ConnectionUtils.getConnection("none");
			fail("an unknown data source is reported");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void baseDaoPicksTheConnectionByPrefixAndConvertsResults() throws Exception {
		// A new BaseDao with no prefix uses the pooled default connection, and after
		// setPrefix("part") it uses the named connection instead.
		BaseDao dao = new BaseDao();
		assertSame(DataSourceManager.getConnection(), dao.getCon());
		ResultSet rs = dao.getCon().createStatement().executeQuery("select i, d, w, dt, ts, s, lob_x, n from dao_t");
		// convert(rs, false) puts the column names under fs and the rows under rs. Numeric columns
		// come back as numbers: decimal 3.0 becomes the integer 3 and 2.5 a double. The date comes
		// back as text with a zero time, the timestamp with a fractional part, and null stays
		// null.
		ParaMap plain = dao.convert(rs, false);
		assertEquals(Arrays.asList("i", "d", "w", "dt", "ts", "s", "lob_x", "n"), plain.get("fs"));
		assertEquals(Arrays.asList(7, 2.5, 3, "2024-03-01 00:00:00", "2024-03-01 10:20:30.0", "txt", "big", null),
				((List<?>) plain.get("rs")).get(0));
		assertEquals(1, plain.getRecordCount());
		assertEquals("txt", plain.getRecordString(0, "s"));
		rs = dao.getCon().createStatement().executeQuery("select s, lob_x from dao_t");
		// With true, each fs entry is a map of column metadata such as typeName and size. The
		// varchar(5) column reports size 5, and lob_x keeps its VARCHAR type.
		List<ParaMap> types = dao.convert(rs, true).getList("fs");
		assertEquals("VARCHAR", types.get(0).get("typeName"));
		assertEquals("only an Oracle lob_ column is renamed", "VARCHAR", types.get(1).get("typeName"));
		assertEquals(5, types.get(0).get("size"));
		dao.setPrefix("part");
		assertSame(ConnectionUtils.getConnection("part"), dao.getCon());
		ConnectionUtils.close();
	}

	/**
	 * ONE and TWO are the per-partition index queries, and both expose id and nm. DATA is the row
	 * query: $t stands for the table behind alias t, and ? stands for one id.
	 */
	static final String ONE = "select t.id as id, t.name as nm from mr_one as t where 1=1";
	static final String TWO = "select t.id as id, t.name as nm from mr_two as t where 1=1";
	static final String DATA = "select t.name, t.id from $t t where t.id=?";

	@Test
	public void mapReduceMergesOnePageFromSeveralPartitions() throws Exception {
		// Page 1 of size 4 in descending id order merges the ids of both tables into 9, 7, 6, 5
		// and loads each row through DATA. totalCount adds the two table counts, 4 + 3 = 7, as a
		// long, and fs describes the DATA columns. Page 2 of size 3 skips 9, 7 and 6 and returns
		// 5, 4 and 2.
		ParaMap page = new MapReduce(Arrays.asList(ONE, TWO), "order by t.id desc", DATA, 4, 1).execute();
		assertEquals("[[a9, 9], [b7, 7], [a6, 6], [b5, 5]]", String.valueOf(page.get("rs")));
		assertEquals(7L, page.get("totalCount"));
		assertEquals(1, page.get("pageIndex"));
		assertEquals(4, page.get("pageSize"));
		assertEquals("name", ((ParaMap) page.getList("fs").get(0)).get("name"));
		ParaMap ascending = new MapReduce(Arrays.asList(ONE, TWO), "order by t.id asc", DATA, 3, 1).execute();
		assertEquals("[[a1, 1], [b2, 2], [a4, 4]]", String.valueOf(ascending.get("rs")));
		ParaMap second = new MapReduce(Arrays.asList(ONE, TWO), "order by t.id desc", DATA, 3, 2).execute();
		assertEquals("[[b5, 5], [a4, 4], [b2, 2]]", String.valueOf(second.get("rs")));
		// A partition query that fails, or a row query that cannot supply the listed ids, makes
		// execute return null rather than a partial page.
		assertNull("a failed partition fails the page", new MapReduce(Arrays.asList(ONE, ONE.replace("mr_one", "mr_none")), "order by t.id desc", DATA, 3, 1).execute());
		assertNull("a failed row query fails the page", new MapReduce(Arrays.asList(ONE), "order by t.id desc", "select x.name from mr_two x where x.id=?", 3, 1).execute());
	}

	@Test
	public void sqlParserReadsSortIndexAliasesAndBuildsStatements() {
		// getSortIndex is the position, in the select list, of the column named in the order
		// clause: nm is the second item, so the result is 1, and a name that is not in the list
		// gives -1. Aliases map back to tables (t to mr_one) and to source fields (nm to t.name).
		SQLParser parser = new SQLParser(ONE, "order by nm asc", DATA, 10);
		assertEquals(1, parser.getSortIndex());
		assertEquals("mr_one", parser.getTableName("t"));
		assertNull(parser.getTableName("x"));
		assertEquals("t.name", parser.getFieldName("nm"));
		// sql() appends the order and a limit that starts at row 0 and spans the page size.
		// count() swaps the select list for count(1). columnDesc puts '0' in place of the id
		// placeholder so the column metadata can be read.
		assertEquals(ONE + " order by nm asc limit 0,10", parser.sql());
		assertEquals("select count(1) as cc from mr_one as t where 1=1", parser.count());
		assertEquals("select t.name, t.id from mr_one t where t.id=?", parser.loadDataSql()[0]);
		assertEquals("select t.name, t.id from mr_one t where t.id='0'", parser.columnDesc());
		assertEquals(0, parser.idIndex(parser.loadDataSql()[0]));
		assertEquals(-1, new SQLParser(ONE, "order by other desc", DATA, 10).getSortIndex());
		// In a join each alias resolves to its own table, and a.id in the order clause matches the
		// select item at position 0.
		SQLParser joined = new SQLParser("select a.id as id from x1 as a left join y1 as b on a.id=b.id where 1=1", "order by a.id desc", DATA, 5);
		assertEquals("x1", joined.getTableName("a"));
		assertEquals("y1", joined.getTableName("b"));
		assertEquals(0, joined.getSortIndex());
		// b and b0 are kept apart, so $b0 becomes persona without touching alias b, and pw maps
		// back to b.password at index 0.
		SQLParser names = new SQLParser("select b.password as pw from person as b left join persona as b0 on b.id=b0.id where 1=1", "order by pw desc", "select $b0.id from $b0 b0", 5);
		assertEquals(0, names.getSortIndex());
		assertEquals("b.password", names.getFieldName("pw"));
		assertEquals("person", names.getTableName("b"));
		assertEquals("persona", names.getTableName("b0"));
		assertEquals("select persona.id from persona b0", names.loadDataSql()[0]);
	}

	/**
	 * Builds one partition whose data is a single column holding the given values and turns it
	 * into Records. Each Record keeps a reference p to its partition, so the row count of that
	 * partition shows which list a record came from.
	 */
	static List<Record> records(long... values) {
		Partition partition = new Partition(ONE, "order by t.id desc", DATA, 10);
		partition.data = new Object[values.length][1];
		for (int i = 0; i < values.length; i++) {
			partition.data[i][0] = values[i];
		}
		return partition.toList(0);
	}

	/**
	 * Prints each record as its value followed by its partition's row count. For example, 9 from a
	 * three-row list prints as 93, which tells equal values from different lists apart.
	 */
	static String values(List<Record> records) {
		StringBuilder sb = new StringBuilder();
		for (Record record : records) {
			sb.append(record.getV()).append(record.p.data.length).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void aggregateMergesInOrderAndTakesTheRightListOnTies() throws Exception {
		// Direction 1 merges in descending order and -1 in ascending order. In the descending case
		// the 5 from the two-row list (52) comes before the 5 from the first list (53). In the
		// ascending case the 4 from the three-row list (43) comes before the 4 from the first list
		// (42). So on a tie the record from the later list goes first, and an empty input gives an
		// empty result.
		ForkJoinPool pool = new ForkJoinPool(2);
		List<Record> merged = Aggregate.sort(pool, Arrays.asList(records(9, 5, 2), records(7, 5), records(8, 1, 0)), 1);
		assertEquals("93 83 72 52 53 23 13 03", values(merged));
		List<Record> ascending = Aggregate.sort(pool, Arrays.asList(records(1, 4), records(2, 4, 6)), -1);
		assertEquals("12 23 43 42 63", values(ascending));
		assertEquals(0, Aggregate.sort(pool, Arrays.<List<Record>>asList(), 1).size());
		assertEquals(0, Aggregate.compare("2", 1L));
	}

	@Test
	public void fsUtilsAppendsBlocksAndReadsThemBack() throws Exception {
		// write appends each file's bytes to one shared block file, <block>.bin, under the root,
		// so its length is the sum of both payloads. read and readCrc find an entry by its name
		// and return null and -1 for an unknown name. The stored CRC matches a CRC32 of the bytes
		// that were written.
		File root = Files.createTempDirectory("fs").toFile();
		byte[] a = "first file".getBytes();
		byte[] b = "second".getBytes();
		FSUtils.write(root.getPath(), "blk", "a.txt", a);
		FSUtils.write(root.getPath(), "blk", "b.txt", b);
		assertEquals(a.length + b.length, new File(root, "blk.bin").length());
		assertArrayEquals(a, FSUtils.read(root.getPath(), "blk", "a.txt"));
		assertArrayEquals(b, FSUtils.read(root.getPath(), "blk", "b.txt"));
		CRC32 crc = new CRC32();
		crc.update(b);
		assertEquals(crc.getValue(), FSUtils.readCrc(root.getPath(), "blk", "b.txt"));
		assertNull(FSUtils.read(root.getPath(), "blk", "none"));
		assertEquals(-1, FSUtils.readCrc(root.getPath(), "blk", "none"));
		// c.txt stores the same bytes as b.txt and still reads back under its own name.
		FSUtils.write(root.getPath(), "blk", "c.txt", b);
		assertArrayEquals(b, FSUtils.read(root.getPath(), "blk", "c.txt"));
		try {
			// A block name that climbs out of the root is refused with a message that names it,
			// and no file is created next to the root.
			FSUtils.write(root.getPath(), "../out", "x", a);
			assertTrue("a block outside the folder is refused", false);
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("../out"));
		}
		assertFalse(new File(root.getParentFile(), "out.bin").exists());
	}
}
