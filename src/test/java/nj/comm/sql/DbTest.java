/*
 * Runs against a live PostgreSQL database. @BeforeClass drops and recreates nj_item and nj_seq,
 * @Before empties nj_item so each test starts with no rows, and @AfterClass drops both tables. The
 * tests cover NjPool's connection limit and recovery, one-shot Access statements, paging through
 * Access and Transact, and CSV export. They also cover Transact commit, rollback and #name#
 * binding, and sequence numbers from Util.getNext.
 */
package nj.comm.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import nj.comm.NjException;
import nj.comm.Util;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PostgreSQL（127.0.0.1:5432 test）に対するデータアクセス
 */
public class DbTest {

	private static final String ITEM = Beans.Item.class.getName();

	@BeforeClass
	public static void create() throws Exception {
		// Drops first so tables left behind by an interrupted run do not make CREATE fail.
		drop();
		Access.update("CREATE TABLE nj_item (id integer PRIMARY KEY, big bigint, price numeric(10,2),"
				+ " created timestamp, data bytea, name text, tags int[], rate float8)");
		Access.update("CREATE TABLE nj_seq (id integer)");
	}

	@AfterClass
	public static void drop() throws Exception {
		Access.update("DROP TABLE IF EXISTS nj_item, nj_seq");
	}

	@Before
	public void clear() throws Exception {
		Access.update("DELETE FROM nj_item");
	}

	private static Beans.Item item(Integer id, String name) {
		Beans.Item item = new Beans.Item();
		item.setId(id);
		item.setName(name);
		return item;
	}

	private static Object name(int id) throws Exception {
		// The id is concatenated into the SQL; the helper returns null when no row matches, which
		// later asserts rely on.
		return Access.selectSingle("SELECT name FROM nj_item WHERE id = " + id, "java.lang.String");
	}

	@Test
	public void poolTimesOutRollsBackAndStaysUsable() throws Throwable {
		// This connection's insert is never committed; with three connections held, a fourth
		// request throws NjException.
		NjPool pool = NjPool.getInstance();
		NjConn conn = pool.getNjConn();
		conn.createStatement().executeUpdate("INSERT INTO nj_item (id, name) VALUES (1, 'lost')");
		pool.getNjConn();
		pool.getNjConn();
		try {
			pool.getNjConn();
			fail("max connections exceeded");
		} catch (NjException e) {
		}
		// After that failure, no connections remain in use and the uncommitted row is gone, so the
		// pool released the held connections and their work was not kept.
		assertEquals(0, pool.getUseConns().size());
		assertNull(name(1));
		// destroy empties the free list, yet the pool still serves the next Access.insert.
		NjPool.destroy();
		assertEquals(0, pool.getFreeConns().size());
		assertEquals(1, Access.insert("INSERT INTO nj_item (id, name) VALUES (1, 'kept')"));
		assertEquals("kept", name(1));

		NjConn broken = pool.getNjConn();
		// Finds this connection's server process and terminates it, waiting up to 5000 ms, so
		// dispose runs on a dead connection and must still take it off the in-use list.
		ResultSet rs = broken.createStatement().executeQuery("SELECT pg_backend_pid()");
		rs.next();
		Access.selectSingle("SELECT pg_terminate_backend(" + rs.getInt(1) + ", 5000)", "java.lang.String");
		broken.dispose();
		assertEquals(0, pool.getUseConns().size());
		try {
			// An app whose properties file is empty makes NjPool.getInstance throw
			// IllegalStateException.
			Beans.callAs("emptyapp", "", "nj.comm.sql.NjPool", "getInstance");
			fail("no settings");
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void accessWrites() throws Exception {
		// A byte[] is bound to the ? placeholder; a duplicate primary key returns 0 rather than
		// throwing.
		assertEquals(1, Access.insert("INSERT INTO nj_item (id, name, data) VALUES (1, 'a', ?)", new byte[] {1, 2}));
		assertEquals(0, Access.insert("INSERT INTO nj_item (id, name) VALUES (1, 'dup')"));
		assertEquals(1, Access.update("UPDATE nj_item SET data = ? WHERE id = 1", new byte[] {3}));
		try {
			// The second UPDATE matches no row (id 9) where 1 is expected, so NjException is
			// thrown and the first UPDATE is undone; the name stays "a".
			Access.updates(new String[] {"UPDATE nj_item SET name = 'b' WHERE id = 1",
					"UPDATE nj_item SET name = 'c' WHERE id = 9"}, new Integer[] {1, 1});
			fail("fewer rows than effects");
		} catch (NjException e) {
		}
		assertEquals("a", name(1));
		// With null for the third argument, the byte arrays bind in order to the ? placeholders;
		// the result 2 is one row for each statement.
		assertEquals(2, Access.updates(new String[] {"UPDATE nj_item SET name = 'b' WHERE id = 1",
				"UPDATE nj_item SET data = ? WHERE id = 1"}, new Integer[] {1, 1}, null, new byte[][] {{4, 5}}));
		assertEquals("b", name(1));
		assertArrayEquals(new byte[] {4, 5}, (byte[]) Access.selectSingle("SELECT data FROM nj_item WHERE id = 1", "byte[]"));
	}

	@Test
	public void accessSelectsScalarsAndBeans() throws Exception {
		// One row sets every column. Reading it back gives bigint as Long, numeric(10,2) as
		// BigDecimal with scale 12.50, bytea as byte[], int[] as Integer[] and float8 as Double.
		Access.insert("INSERT INTO nj_item VALUES (1, 9000000000, 12.50, '2026-01-05 10:00:00', '\\x0102', 'a', '{1,2}', 0.5)");
		Access.insert("INSERT INTO nj_item (id, name) VALUES (2, 'b')");
		Beans.Item item = (Beans.Item) Access.selectSingle("SELECT * FROM nj_item WHERE id = 1", ITEM);
		assertEquals(Integer.valueOf(1), item.getId());
		assertEquals(Long.valueOf(9000000000L), item.getBig());
		assertEquals(new BigDecimal("12.50"), item.getPrice());
		assertEquals(Timestamp.valueOf("2026-01-05 10:00:00"), item.getCreated());
		assertArrayEquals(new byte[] {1, 2}, item.getData());
		assertEquals("a", item.getName());
		assertArrayEquals(new Integer[] {1, 2}, item.getTags());
		assertEquals(Double.valueOf(0.5), item.getRate());
		List<?> items = (List<?>) Access.selectMultiple("SELECT * FROM nj_item ORDER BY id", ITEM);
		assertEquals(2, items.size());
		assertNull(((Beans.Item) items.get(1)).getBig());
		assertNull(((Beans.Item) items.get(1)).getRate());
		// NULL columns come back as null for wrapper types and arrays, and count(*) comes back as
		// Long.
		assertNull(Access.selectSingle("SELECT rate FROM nj_item WHERE id = 2", "java.lang.Double"));
		assertNull(Access.selectSingle("SELECT tags FROM nj_item WHERE id = 2", "java.lang.Integer[]"));
		assertEquals(Long.valueOf(2), Access.selectSingle("SELECT count(*) FROM nj_item", "java.lang.Long"));
		assertNull(Access.selectSingle("SELECT big FROM nj_item WHERE id = 2", "java.lang.Long"));
		assertArrayEquals(new Integer[] {1, 2}, (Integer[]) Access.selectSingle("SELECT tags FROM nj_item WHERE id = 1", "java.lang.Integer[]"));
		assertEquals(Arrays.asList("a", "b"), Access.selectMultiple("SELECT name FROM nj_item ORDER BY id", "java.lang.String"));
		// With no matching rows, selectMultiple returns null rather than an empty list.
		assertNull(Access.selectMultiple("SELECT name FROM nj_item WHERE id = 9", "java.lang.String"));
	}

	@Test
	public void pagesThroughAccessAndTransact() throws Exception {
		for (int i = 1; i <= 5; i++) {
			Access.insert("INSERT INTO nj_item (id, name) VALUES (" + i + ", 'n" + i + "')");
		}
		Beans.Form page = new Beans.Form();
		// Offset 2 with limit 2 over five rows gives count 5 and ids 3 and 4.
		page.setOffset(2);
		Access.selectPage("SELECT * FROM nj_item ORDER BY id", page);
		assertEquals(Integer.valueOf(5), page.getCount());
		assertEquals(Integer.valueOf(3), ((Beans.Item) ((List<?>) page.getEntityList()).get(0)).getId());
		assertEquals(2, ((List<?>) page.getEntityList()).size());

		// Offset 10 lies past the four rows that are not n1, so selectPage moves the offset to 2,
		// the last page, and the page starts at id 4.
		page.setOffset(10);
		Transact t = Transact.getInstance(page);
		t.selectPage("SELECT * FROM nj_item WHERE name <> #name# ORDER BY id", page, item(null, "n1"));
		t.close();
		assertEquals(Integer.valueOf(4), page.getCount());
		assertEquals(Integer.valueOf(2), page.getOffset());
		assertEquals(Integer.valueOf(4), ((Beans.Item) ((List<?>) page.getEntityList()).get(0)).getId());

		// With no matching rows, count becomes 0 and the entity list null.
		Access.selectPage("SELECT * FROM nj_item WHERE id > 9", page);
		assertEquals(Integer.valueOf(0), page.getCount());
		assertNull(page.getEntityList());
	}

	@Test
	public void writesCsv() throws Exception {
		Access.insert("INSERT INTO nj_item (id, name) VALUES (1, 'a'), (2, NULL), (3, 'say \"hi\"')");
		File f = File.createTempFile("njcsv", ".csv");
		f.deleteOnExit();
		// Three data rows are written. The given title comes first, then quoted column names, then
		// quoted values with inner quotes doubled and an unquoted NULL for nulls.
		assertEquals(Integer.valueOf(3), Access.writeCsvFile("SELECT id, name FROM nj_item ORDER BY id", f.getPath(), "UTF-8", "list"));
		assertEquals(Arrays.asList("list", "\"id\",\"name\"", "\"1\",\"a\"", "\"2\",NULL", "\"3\",\"say \"\"hi\"\"\""), Files.readAllLines(f.toPath()));
	}

	@Test
	public void transactCommitsRollsBackAndBinds() throws Exception {
		Beans.Form form = new Beans.Form();
		Transact t = Transact.getInstance(form);
		// The same form yields the same Transact.
		assertSame(t, Transact.getInstance(form));
		Beans.Item a = item(1, "a");
		a.setCreated(Timestamp.valueOf("2026-01-05 10:00:00"));
		// The rollback undoes this insert, so the same id can be inserted again without a
		// duplicate.
		assertEquals(1, t.insert("INSERT INTO nj_item (id, name, created) VALUES (#id#, #name#, #created#)", a));
		t.rollback();
		assertEquals(1, t.insert("INSERT INTO nj_item (id, name, created) VALUES (#id#, #name#, #created#)", a));
		t.commit();
		assertEquals(1, t.insert("INSERT INTO nj_item (id, name) VALUES (#id#, #name#)", item(2, "kept")));
		// A duplicate returns 0 from insert and from updates instead of throwing. Row 2, inserted
		// just before, survives to the commit below, as the final check on name(2) shows.
		assertEquals(0, t.insert("INSERT INTO nj_item (id, name) VALUES (#id#, #name#)", item(1, "dup")));
		assertEquals(0, t.updates(new String[] {"INSERT INTO nj_item (id, name) VALUES (#id#, #name#)"}, new Integer[] {1},
				new Object[] {item(1, "dup")}));
		assertEquals(1, t.update("UPDATE nj_item SET name = #name# WHERE id = #id#", item(1, "b")));
		t.commit();
		try {
			// Parameters may be a bean or a plain value (9 for #id#). The DELETE matches nothing,
			// so NjException is thrown and the UPDATE to "c" is undone.
			t.updates(new String[] {"UPDATE nj_item SET name = #name# WHERE id = #id#", "DELETE FROM nj_item WHERE id = #id#"},
					new Integer[] {1, 1}, new Object[] {item(1, "c"), 9});
			fail("fewer rows than effects");
		} catch (NjException e) {
		}
		// A plain Integer binds #id#; the timestamp round-trips unchanged.
		Beans.Item got = (Beans.Item) t.selectSingle("SELECT * FROM nj_item WHERE id = #id#", ITEM, 1);
		assertEquals("b", got.getName());
		assertEquals(a.getCreated(), got.getCreated());
		assertEquals(1, ((List<?>) t.selectMultiple("SELECT * FROM nj_item WHERE name = #name#", ITEM, got)).size());
		// After close, Access reads the committed values.
		t.close();
		assertEquals("b", name(1));
		assertEquals("kept", name(2));
	}

	@Test
	public void sequenceNumbers() throws Exception {
		Access.update("DELETE FROM nj_seq");
		Access.insert("INSERT INTO nj_seq VALUES (41)");
		// nj_seq holds 41, so successive calls return 42 and then 43; each call stores its
		// increment.
		assertEquals(Integer.valueOf(42), Util.getNext("seq_item"));
		assertEquals(Integer.valueOf(43), Util.getNext("seq_item"));
		Transact t = Transact.getInstance(new Beans.Form());
		assertEquals(Integer.valueOf(42), Util.getNext("seq_item_tx", t));
		t.close();
	}
}
