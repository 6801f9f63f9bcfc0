/*
 * Checks CUtil's SQL rewriting and formatting for each dialect. The dialect comes from the db_name
 * setting, which tests change at runtime, and @After puts PostgreSql back so later tests see the
 * default. The checks cover count SQL, page SQL, the last-page offset, escaping and timestamp
 * strings.
 */
package nj.comm.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import nj.comm.Property;

import org.junit.After;
import org.junit.Test;

public class CUtilTest {

	@After
	public void restore() {
		Property.setValue("db_name", "PostgreSql");
	}

	@Test
	public void countSql() {
		// The ORDER BY is dropped and the select list becomes count(*). DISTINCT wraps the whole
		// query as table1, and the "-- IT_IS_PAGE_FROM" marker line sets where the FROM starts, so
		// a subquery in the select list is skipped.
		assertEquals("    SELECT count(*) FROM t WHERE a = 1",
				CUtil.toCountSql("SELECT a, b FROM t WHERE a = 1\nORDER BY a"));
		assertEquals("    SELECT count(*) \n    FROM ( \nSELECT DISTINCT a FROM t\n    ) as table1",
				CUtil.toCountSql("SELECT DISTINCT a FROM t\nORDER BY a"));
		assertEquals("    SELECT count(*) \nFROM t\n",
				CUtil.toCountSql("SELECT a, (SELECT 1 FROM u) x\n-- IT_IS_PAGE_FROM\nFROM t\n"));
	}

	@Test
	public void pageSqlPerDialect() {
		// In the default dialect, surrounding spaces and the trailing semicolon are removed before
		// adding LIMIT 10 OFFSET 20.
		assertEquals("SELECT a FROM t LIMIT 10 OFFSET 20", CUtil.toPageSql(" SELECT a FROM t; ", 10, 20));
		Property.setValue("db_name", "MySql");
		// MySql puts the offset first: LIMIT 20, 10.
		assertEquals("SELECT a FROM t LIMIT 20, 10", CUtil.toPageSql("SELECT a FROM t", 10, 20));
		Property.setValue("db_name", "SqlServer");
		// For SqlServer, the ORDER BY moves into row_number() over. Rows numbered 21 to 30 are
		// kept (rowno > 20 AND rowno <= 30), and the original ORDER BY follows outside.
		assertEquals("SELECT * \nFROM ( \n    SELECT         row_number() over ( \nORDER BY a    ) as rowno,\na FROM t\n) tbl\nWHERE rowno > 20 AND rowno <= 30\nORDER BY \"a\"",
				CUtil.toPageSql("SELECT a FROM t\nORDER BY \"a\"", 10, 20));
		// Without an ORDER BY, SqlServer numbers rows with rand(), while DB2 leaves over() empty.
		assertTrue(CUtil.toPageSql("SELECT a FROM t", 10, 0).contains("row_number() over ( ORDER BY rand() ) as rowno"));
		Property.setValue("db_name", "DB2");
		assertTrue(CUtil.toPageSql("SELECT a FROM t", 10, 0).contains("row_number() over ( ) as rowno"));
		Property.setValue("db_name", "Oracle");
		assertEquals("SELECT * \n FROM ( \n    SELECT         rownum as \"rowno\",\na FROM t) tbl\nWHERE \"rowno\" > 20 AND \"rowno\" <= 30",
				CUtil.toPageSql("SELECT a FROM t", 10, 20));
		Property.setValue("db_name", "Other");
		// An unknown dialect only has the semicolon removed; no paging is added.
		assertEquals("SELECT a FROM t", CUtil.toPageSql("SELECT a FROM t;", 10, 20));
	}

	@Test
	public void endPage() {
		// toEndPage(count, limit, offset): offset 10 within 25 rows gives 0, and offset 30 past 25
		// or 30 rows gives 20, the start of the last page. No rows gives 0.
		assertEquals(Integer.valueOf(0), CUtil.toEndPage(25, 10, 10));
		assertEquals(Integer.valueOf(20), CUtil.toEndPage(25, 10, 30));
		assertEquals(Integer.valueOf(20), CUtil.toEndPage(30, 10, 30));
		assertEquals(Integer.valueOf(0), CUtil.toEndPage(0, 10, 0));
	}

	@Test
	public void escapeOnlyForMySql() {
		// PostgreSql leaves backslash, % and _ alone; MySql doubles backslashes and also escapes %
		// and _ for LIKE.
		assertEquals("a\\b%_", CUtil.escapeLike("a\\b%_"));
		Property.setValue("db_name", "MySql");
		assertEquals("a\\\\b", CUtil.escape("a\\b"));
		assertEquals("a\\\\b\\%\\_", CUtil.escapeLike("a\\b%_"));
	}

	@Test
	public void timestampPerDialect() {
		Timestamp t = Timestamp.valueOf("2026-01-05 10:00:00.0");
		// PostgreSql prints six fraction digits, MySql none, and SqlServer three (0.5 becomes
		// .500).
		assertEquals("2026-01-05 10:00:00.000000", CUtil.toTimestampString(t));
		Property.setValue("db_name", "MySql");
		assertEquals("2026-01-05 10:00:00", CUtil.toTimestampString(t));
		Property.setValue("db_name", "SqlServer");
		assertEquals("2026-01-05 10:00:00.500", CUtil.toTimestampString(Timestamp.valueOf("2026-01-05 10:00:00.5")));
	}
}
