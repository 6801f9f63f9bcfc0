/*
 * Runs Parser on statements from sql/test.xml, chosen by id, against Beans objects, and checks
 * Expression's arithmetic and conditions. getSql writes values in as SQL literals, doubling single
 * quotes where the template quotes them, while getPreSql leaves #name# placeholders for later
 * binding.
 */
package nj.comm.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

public class ParserTest {

	private static Beans.Item item(Integer id, String name) {
		Beans.Item item = new Beans.Item();
		item.setId(id);
		item.setName(name);
		return item;
	}

	@Test
	public void getSqlFillsValuesAndPicksBranch() throws Exception {
		// id 5 adds the id condition; a null id drops it, and a null name switches to IS NULL.
		assertEquals("SELECT * FROM nj_item\nWHERE 1 = 1\nAND id = 5\nAND name = 'O''Brien' AND name <> 'O'Brien' AND name = 'O''Brien'\n",
				Parser.getSql("sql/test.xml", "find", item(5, "O'Brien")));
		assertEquals("SELECT * FROM nj_item\nWHERE 1 = 1\nAND name = 'x'\n",
				Parser.getSql("sql/test.xml", "find", item(null, "x")));
		assertEquals("SELECT * FROM nj_item\nWHERE 1 = 1\nAND name IS NULL\n",
				Parser.getSql("sql/test.xml", "find", item(null, null)));
	}

	@Test
	public void getPreSqlKeepsPlaceholders() throws Exception {
		// Only the #id# and first #name# spots stay placeholders; the other name spots still get
		// literals.
		assertEquals("SELECT * FROM nj_item\nWHERE 1 = 1\nAND id = #id#\nAND name = #name# AND name <> 'ab' AND name = 'ab'\n",
				Parser.getPreSql("sql/test.xml", "find", item(5, "ab")));
	}

	@Test
	public void elementOnlyContentIsWalked() throws Exception {
		// For a statement whose body holds only child elements, id 4 yields "SELECT 1" and id 3 an
		// empty string.
		assertEquals("SELECT 1\n", Parser.getSql("sql/test.xml", "only", item(4, null)));
		assertEquals("", Parser.getSql("sql/test.xml", "only", item(3, null)));
	}

	@Test
	public void nestedFieldsListsAndTimestamps() throws Exception {
		Beans.Item item = item(1, "n");
		item.setCreated(Timestamp.valueOf("2026-01-05 10:00:00.0"));
		item.setTags(new Integer[] {1, 2});
		Beans.Form form = new Beans.Form();
		form.setItem(item);
		form.setCodes(Arrays.asList("a", "b", "c"));
		// Nested paths reach form.item. The timestamp gets six fraction digits, Integer[] joins as
		// 1,2, the list size is 3, and string elements are quoted and comma-joined.
		assertEquals("SELECT 'n', '2026-01-05 10:00:00.000000', 1,2, 3, 'a','b','c'\n",
				Parser.getSql("sql/test.xml", "nested", form));
	}

	@Test
	public void expressions() throws Exception {
		// Parentheses and operator precedence hold, 8-3-2 evaluates left to right to 3, and a
		// leading minus works.
		assertEquals("7", Expression.drawExp("(1+2)*3-4/2"));
		assertEquals("-3", Expression.drawExp("-5+2"));
		assertEquals("3", Expression.drawExp("8-3-2"));
		// Conditions support ==, !=, <, >, >=, and, or, not, in with a list, quoted strings
		// containing spaces, and null == null as true.
		assertTrue(Expression.drawCon("1+1 == 2 and not 2 > 3"));
		assertTrue(Expression.drawCon("1 == 2 or (3 >= 3 and 'b c' in ('a','b c'))"));
		assertFalse(Expression.drawCon("'a' != 'a' or 5 in (1,2)"));
		assertTrue(Expression.drawCon("null == null and -1 < 0"));
	}
}
