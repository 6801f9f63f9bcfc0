/*
 * Builds xlsx templates with POI and saves them beside the test classes. NjExcel.generateExcel
 * then fills them from a Beans.Form, and readExcel reads the output back as sheets of rows of cell
 * strings. A {#path#} tag takes a bean value. [EXTENDROW] repeats a row once per list element and
 * pushes later rows down, [EXTENDCOL] repeats a cell across columns, and .$ gives the 1-based
 * index. Numeric cells read back with a trailing ".0".
 */
package nj.comm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import nj.comm.sql.Beans;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class NjExcelTest {

	/**
	 * テンプレート：シート1は見出し、拡張行の下に合計行、拡張列。シート2は拡張行が最終行
	 */
	private static String template() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet("list");
		// With created 2026-01-05 10:00 and three codes, this row reads back as "作成 2026-01-05
		// 10:00:00.000000 件数3件", so the timestamp has six fraction digits.
		row(s, 0, "作成 {#item.created#} 件数{#codes.size#}件", "{#item.name#}");
		row(s, 1, "No", "コード");
		// This row expands into rows 2 to 4, one per code. .$ yields 1, 2 and 3, which read back
		// as "1.0", "2.0" and "3.0", and the total row moves from index 3 to 5.
		row(s, 2, "{#codes[EXTENDROW].$#}", "[{#codes[EXTENDROW]#}]");
		row(s, 3, "合計", "{#item.id#}");
		row(s, 4, "列", "{#codes[EXTENDCOL]#}");
		// On the second sheet the expanding row is the last row, so there is nothing below it to
		// shift.
		row(wb.createSheet("last"), 0, "{#codes[EXTENDROW]#}");
		return save(wb, "nj_template.xlsx");
	}

	private static String save(XSSFWorkbook wb, String name) throws Exception {
		// Writes into the root of the context class loader's resource path. save returns only the
		// file name, and that name is what generateExcel gets as the template.
		File f = new File(Thread.currentThread().getContextClassLoader().getResource("").getPath(), name);
		FileOutputStream out = new FileOutputStream(f);
		wb.write(out);
		out.close();
		wb.close();
		return f.getName();
	}

	private static void row(Sheet s, int num, String... values) {
		Row row = s.createRow(num);
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i]);
		}
	}

	@Test
	public void fillsTemplateAndReadsItBack() throws Exception {
		Beans.Item item = new Beans.Item();
		item.setId(7);
		item.setName("品名");
		item.setCreated(Timestamp.valueOf("2026-01-05 10:00:00.0"));
		Beans.Form form = new Beans.Form();
		form.setItem(item);
		form.setCodes(Arrays.asList("A", "B", "C"));
		File out = File.createTempFile("njexcel", ".xlsx");
		out.deleteOnExit();

		NjExcel.generateExcel(out.getPath(), template(), form);

		List<List<List<String>>> book = NjExcel.readExcel(out.getPath());
		List<List<String>> list = book.get(0);
		assertEquals(Arrays.asList("作成 2026-01-05 10:00:00.000000 件数3件", "品名"), list.get(0));
		assertEquals(Arrays.asList("No", "コード"), list.get(1));
		assertEquals(Arrays.asList("1.0", "[A]"), list.get(2));
		assertEquals(Arrays.asList("2.0", "[B]"), list.get(3));
		assertEquals(Arrays.asList("3.0", "[C]"), list.get(4));
		// item.id 7 is written as a number, so it reads back as "7.0".
		assertEquals(Arrays.asList("合計", "7.0"), list.get(5));
		assertEquals(Arrays.asList("列", "A", "B", "C"), list.get(6));
		assertEquals(Arrays.asList(Arrays.asList("A"), Arrays.asList("B"), Arrays.asList("C")), book.get(1));
	}

	/**
	 * 拡張列の右に別のセル、拡張行に数値のセル、要素そのものを出すタグ（文字列でない要素）
	 */
	@Test
	public void extendsBesideOtherCellsAndShowsItemsThemselves() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet("flags");
		row(s, 0, "{#codes[EXTENDCOL]#}");
		// A cell to the right of the expanding column; after two elements, the row reads back as
		// the two values followed by "末".
		s.getRow(0).createCell(4).setCellValue("末");
		row(s, 1, "{#codes[EXTENDROW]#}");
		// The numeric 100 beside the expanding row is repeated in each copy and reads back as
		// "100.0".
		s.getRow(1).createCell(1).setCellValue(100);
		row(s, 2, "計");
		Beans.Form form = new Beans.Form();
		// Boolean elements, not strings, come out as "true" and "false" through the bare
		// [EXTENDROW] and [EXTENDCOL] tags.
		form.setCodes(Arrays.asList(true, false));
		File out = File.createTempFile("njexcel", ".xlsx");
		out.deleteOnExit();

		NjExcel.generateExcel(out.getPath(), save(wb, "nj_flags.xlsx"), form);

		assertEquals(Arrays.asList(Arrays.asList("true", "false", "末"), Arrays.asList("true", "100.0"),
				Arrays.asList("false", "100.0"), Arrays.asList("計")), NjExcel.readExcel(out.getPath()).get(0));
	}
}
