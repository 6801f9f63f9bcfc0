/*
 * Checks nj.comm helpers against the test settings: Property lookups and runtime overrides,
 * decryption of stored passwords, Command.run with stderr merged into its output, text, binary and
 * CSV file I/O, and the date, display and URL helpers.
 */
package nj.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import nj.comm.sql.Beans;

import org.junit.Test;

public class UtilTest {

	@Test
	public void readsSettings() throws Throwable {
		assertEquals("PostgreSql", Property.get("db_name"));
		assertEquals(Integer.valueOf(2), Property.getInteger("db_timeout"));
		assertNull(Property.get("no_such_key"));
		Property.setValue("nj_extra", "x");
		assertEquals("x", Property.get("nj_extra"));
		try {
			// callAs loads Property anew for an app named noapp that has no properties file, and
			// the lookup throws IllegalStateException.
			Beans.callAs("noapp", null, "nj.comm.Property", "get", "db_name");
			fail("no noapp.properties");
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void decryptsStoredSecret() throws Exception {
		// Each encrypted setting is a hex string that asBytes turns into bytes, decrypted with the
		// key held in its paired setting.
		assertEquals("postgres", NjCipher.decrypt(Property.get("db_key"), NjCipher.asBytes(Property.get("db_pass"))));
		assertEquals("secret", NjCipher.decrypt(Property.get("mail_from_key"), NjCipher.asBytes(Property.get("mail_from_pass"))));
	}

	@Test
	public void runsCommandWithMergedOutput() throws Exception {
		// The stdout line and the stderr line come back in one string, in that order, each ending
		// in a newline.
		assertEquals("out\nエラー\n", Command.run(new String[] {"sh", "-c", "echo out; echo エラー 1>&2"}));
	}

	@Test
	public void textBinaryAndCsvFiles() throws Exception {
		File f = File.createTempFile("njutil", ".txt");
		f.deleteOnExit();
		// The text ends in an empty line, yet two lines come back, so the trailing blank line is
		// not returned.
		Util.writeTextFile(f.getPath(), "一行目\n二行目\n\n", "Shift_JIS");
		assertArrayEquals(new String[] {"一行目", "二行目"}, Util.readTextFile(f.getPath(), "Shift_JIS"));
		Util.writeBinaryFile(f.getPath(), new byte[] {0, -1, 7});
		// Writing an empty array leaves the earlier three bytes in place, as the next read shows.
		Util.writeBinaryFile(f.getPath(), new byte[0]);
		assertArrayEquals(new byte[] {0, -1, 7}, Util.readBinaryFile(f.getPath()));

		// In readCsvFile, spaces outside quotes are dropped, a quoted comma stays in its field,
		// and a doubled quote becomes one. A quoted newline stays inside the field, an unquoted
		// NULL becomes null, and a quoted "NULL" stays text.
		Util.writeTextFile(f.getPath(), "a, \"b,c\" ,\"x\"\"y\"\n\"line\nbreak\",NULL,\"NULL\"\n", "UTF-8");
		List<String[]> rows = Util.readCsvFile(f.getPath(), "UTF-8");
		assertEquals(2, rows.size());
		assertArrayEquals(new String[] {"a", "b,c", "x\"y"}, rows.get(0));
		assertArrayEquals(new String[] {"line\nbreak", null, "NULL"}, rows.get(1));
		// csvSplit keeps unquoted spaces (" b "), and a leading or trailing comma yields an empty
		// string field.
		assertArrayEquals(new String[] {"", " b ", ""}, Util.csvSplit(", b ,"));
	}

	@Test
	public void smallHelpers() {
		assertTrue(Util.isEmpty(null));
		// Whitespace-only strings count as empty; the number 0 does not.
		assertTrue(Util.isEmpty(" \t"));
		assertFalse(Util.isEmpty(0));
		assertTrue(Util.date8().matches("\\d{8}"));
		assertTrue(Util.date10().matches("\\d{4}/\\d{2}/\\d{2}"));
		assertTrue(Util.date19().matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		assertEquals("", Util.display(null));
		assertEquals("12", Util.display(12));
		// "/app/public/index" is admitted and "/app/home" is not.
		assertTrue(Util.isAdmitFirstUrl("/app/public/index"));
		assertFalse(Util.isAdmitFirstUrl("/app/home"));
		Util.logEntity(new int[] {1});
	}
}
