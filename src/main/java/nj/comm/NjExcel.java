/*
 * Reads .xlsx workbooks into lists of cell text, and fills .xlsx templates from an entity object.
 * generateExcel makes three passes over every sheet, in order. First it widens cells tagged
 * [EXTENDCOL] into one column per element. Next it copies rows tagged [EXTENDROW] once per
 * element, using insertRow and setMerge. Last it replaces each {#...#} tag with entity values. The
 * first two passes rewrite the tag to an index such as [0] or [1], which the third pass then
 * resolves.
 */
package nj.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nj.comm.sql.Parser;
import nj.comm.sql.Transact;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * エクセル関係
 */
public class NjExcel {

	private static Logger log;
	static {log = Logger.getLogger(NjExcel.class.getName());}

	/**
	 * Excelファイル読込み
	 */
	public static List<List<List<String>>> readExcel(String path) throws Exception {

    	log.info("【Excelファイル読込開始】： "+path);

		List<List<List<String>>> contents = new ArrayList<List<List<String>>>();

		FileInputStream in = new FileInputStream(path);
		XSSFWorkbook workbook = null;
		try {
			// The input stream is closed right after the workbook is loaded, since XSSFWorkbook
			// keeps the content in memory.
			workbook = new XSSFWorkbook(in);
		} finally {
			in.close();
		}
		for (int i=0;i<workbook.getNumberOfSheets();i++) {

			List<List<String>> sheetContents = new ArrayList<List<String>>();
			Sheet sheet = workbook.getSheetAt(i);
			// 新しいシート
			System.out.println(workbook.getSheetName(i));

			for (Row row : sheet) {
				List<String> rowContents = new ArrayList<String>();
				// The row iterator yields only cells that exist, so a list position need not equal
				// the column index when cells are missing.
				for (Cell cell : row) {
					// セル中身
					rowContents.add(cell.toString());
				}
	        	// 空行は飛ばす
				if (rowContents.size()>0) {
					sheetContents.add(rowContents);
				}
			}

			// Sheets without any rows are dropped, so an index in the result can differ from the
			// sheet index in the workbook.
			if (sheetContents.size()>0) {
				contents.add(sheetContents);
			}

		}

		workbook.close();

		log.info("【Excelファイル読込終了】： ");

		return contents;

	}

	/**
	 * Excelファイル作成
	 */
	public static void generateExcel(String path, String template, Object entity) throws Exception {

		log.info("【Excelファイル作成開始】 ");
		log.info("作成するファイル： "+path);
		log.info("テンプレート： "+template);
		Util.logEntity(entity);

		// The template is loaded as a classpath resource through the context class loader, not as
		// a file path.
		XSSFWorkbook workbook = new XSSFWorkbook(Thread.currentThread().getContextClassLoader().getResourceAsStream(template));

		// 表の列を拡張する
		Pattern p = Pattern.compile("\\{#[^#\\s]+#\\}");
		// Tags match "{#", one or more characters other than '#' or whitespace, then "#}", e.g.
		// "{#items[EXTENDCOL].name#}".
		for (int i=0;i<workbook.getNumberOfSheets();i++) {

			Sheet sheet = workbook.getSheetAt(i);
			for (Row row : sheet) {
				// New cells are created to the right, so the loop walks a copy of the row's cells.
				List<Cell> cells = new ArrayList<Cell>();
				for (Cell cell : row) cells.add(cell);
				for (Cell cell : cells) {
					String item = cell.toString();
					Matcher m = p.matcher(item);
					for(int start=0;m.find(start);start=m.end()) {
						String value = item.substring(m.start(),m.end());
						// 表を拡張する
						if (value.indexOf("[EXTENDCOL]")>0) {
							// For "{#items[EXTENDCOL].name#}" this gives "#items#", the field path
							// form passed to Transact.entityObject.
							value = value.substring(1,value.indexOf("[EXTENDCOL]"))+"#";
							int num = 0;
							// Only a List or an Object[] gives a count; any other value leaves num
							// at 0.
							Object obj = Transact.entityObject(entity, value);
							if (obj instanceof List) {
								num = ((List<?>)obj).size();
							}
							if (obj instanceof Object[]) {
								num = ((Object[])obj).length;
							}

							// 対象がない場合は、タグを消す
							if (num==0) {
								// With no elements, the tag text is removed from the cell and no
								// columns are added.
								cell.setCellValue(item.substring(0,m.start())+item.substring(m.end()));
							}

							// テンプレートを設定（タグだけか、先頭だけ設定）
							int col = cell.getColumnIndex();
							// Element 0 rewrites the tag cell, and each further element creates
							// the cell j columns to the right with the same style. For 3 elements,
							// columns col, col+1 and col+2 get [0], [1] and [2].
							for (int j=0;j<num;j++) {
								if (j==0) {
									Cell c = row.getCell(col);
									c.setCellValue(item.replaceFirst("\\[EXTENDCOL\\]", "["+j+"]"));
								} else {
									Cell c = row.createCell(col+j);
									c.setCellValue(item.replaceFirst("\\[EXTENDCOL\\]", "["+j+"]"));
									c.setCellStyle(row.getCell(col).getCellStyle());
								}
							}

						}
					}
				}
			}
		}

		// 表を拡張する
		for (int i=0;i<workbook.getNumberOfSheets();i++) {

			Sheet sheet = workbook.getSheetAt(i);
			// Rows are shifted and created below, so the loop walks a copy of the sheet's rows.
			List<Row> rows = new ArrayList<Row>();
			for (Row row : sheet) rows.add(row);
			for (Row row : rows) {
				for (Cell cell : row) {
					String item = cell.toString();
					Matcher m = p.matcher(item);
					for(int start=0;m.find(start);start=m.end()) {
						String value = item.substring(m.start(),m.end());
						// 表を拡張する
						if (value.indexOf("[EXTENDROW]")>0) {
							value = value.substring(1,value.indexOf("[EXTENDROW]"))+"#";
							int num = 0;
							Object obj = Transact.entityObject(entity, value);
							if (obj instanceof List) {
								num = ((List<?>)obj).size();
							}
							if (obj instanceof Object[]) {
								num = ((Object[])obj).length;
							}

							// 対象がない場合は、タグを消す
							if (num==0) {
								cell.setCellValue(item.substring(0,m.start())+item.substring(m.end()));
							}

							// テンプレートを設定（タグだけか、先頭だけ設定）
							int row_no = cell.getRowIndex();
							// Each insertRow call copies row_no into row_no+1, pushing earlier
							// copies down, so num-1 calls leave num identical template rows.
							for (int j=1;j<num;j++) {
								insertRow(sheet,row_no,row_no+1);
							}
							// Row j gets [j] in place of the first [EXTENDROW] in each of its
							// cells; for 3 elements, rows r, r+1 and r+2 get [0], [1] and [2].
							for (int j=0;j<num;j++) {
								Row r = sheet.getRow(row_no+j);
								for(Cell c:r) {
									String item1 = c.toString();
									c.setCellValue(item1.replaceFirst("\\[EXTENDROW\\]", "["+j+"]"));
								}
							}

						}
					}
				}
			}
		}


		// テンプレート値を設定
		for (int i=0;i<workbook.getNumberOfSheets();i++) {

			Sheet sheet = workbook.getSheetAt(i);
			for (Row row : sheet) {
				for (Cell cell : row) {
					String item = cell.toString();
					Matcher m = p.matcher(item);
					int start=0;
					String formula = "";
					// formula is rebuilt from the text between tags plus each tag's value; start
					// trails the previous match so that text is kept.
					for(;m.find(start);start=m.end()) {
						String value = item.substring(m.start(),m.end());
						// A tag with '[' is indexed: the name before '[' is looked up as a list or
						// array, and the number between '[' and ']' selects the element.
						if (value.indexOf("[")>0) {
							String field = value.substring(1,value.indexOf("["))+"#";
							Object obj = Transact.entityObject(entity, field);
							int num = Integer.parseInt(value.substring(value.indexOf("[")+1,value.indexOf("]")));
							Object obj2 = null;
							if (obj instanceof List) {
								obj2 = ((List<?>)obj).get(num);
							} else {
								obj2 = ((Object[])obj)[num];
							}
							// obj2自体の値を設定
							if (value.trim().endsWith("]#}")) {
								formula += item.substring(start,m.start())+Util.display(obj2);
							} else {
								// For "{#items[2].price#}" field2 is "#price#}", and "#price#" is
								// read from the element.
								String field2 = "#"+value.substring(value.indexOf("]")+2);
								// $の場合は行番号を設定
								if ("#$#}".equals(field2)) {
									formula += item.substring(start,m.start())+(num+1);
								} else {
									formula += item.substring(start,m.start())+Util.display(Parser.entityValue(obj2, field2.substring(0,field2.length()-1)));
								}
							}
						} else {
							// A plain tag such as "{#name#}" reads "name" straight from the
							// entity.
							formula += item.substring(start,m.start())+Util.display(Parser.entityValue(entity, value.substring(1,value.length()-1)));
						}
					}
					// Text after the last tag, or the whole text of a cell with no tags, is kept.
					formula += item.substring(start);

					// &#39;を消す
					formula = formula.replaceAll("&#39;","");

					// 数値の場合は数値で設定
					if (isDouble(formula)) {
						// Text that parses as a double is stored as a number, e.g. "12.5". This
						// also applies to cells that had no tags.
						cell.setCellValue(Double.parseDouble(formula));
					} else {
						cell.setCellValue(formula);
					}
				}
			}
			// Formulas are recalculated when the file is opened, so they use the filled values.
			sheet.setForceFormulaRecalculation(true);
		}

    	FileOutputStream fileOut = new FileOutputStream(path);
    	try {
    		workbook.write(fileOut);
    	} finally {
    		fileOut.close();
    		workbook.close();
    	}

    	log.info("【Excelファイル作成終了】");

	}

	/**
	 * 行挿入
	 */
	public static void insertRow(Sheet sheet, int srcNum, int destNum) {

		Row srcRow = sheet.getRow(srcNum);
		// Moves destNum and every row below it down by one, then rebuilds destNum from srcRow:
		// height, merges, text and style. Source cells are copied as their text, numbers included.
		if (destNum <= sheet.getLastRowNum()) sheet.shiftRows(destNum, sheet.getLastRowNum(), 1);
		Row destRow = sheet.createRow(destNum);
		destRow.setHeight(srcRow.getHeight());

		Iterator<Cell> it = srcRow.iterator();
		while(it.hasNext()) {
			Cell srcCell = it.next();
			// Merges that start at this cell on the source row are copied before the cell itself
			// is created.
			setMerge(sheet,srcNum,destNum,srcCell.getColumnIndex());
			Cell destCell = destRow.createCell(srcCell.getColumnIndex());
			destCell.setCellValue(srcCell.toString());
			destCell.setCellStyle(srcCell.getCellStyle());
		}
	}

	/**
	 * 結合セル設定
	 */
	public static void setMerge(Sheet sheet, int srcRowNum, int destRowNum, int srcCellNum) {
		List<CellRangeAddress> merges = null;
		if (sheet.getNumMergedRegions()>0) {
			merges = sheet.getMergedRegions();
		}
		
		if (merges!=null) {
			Iterator<CellRangeAddress> mergeIt = merges.iterator();
			while(mergeIt.hasNext()) {
				CellRangeAddress merge = mergeIt.next();
				// Only merges lying wholly on srcRowNum and starting at srcCellNum are copied,
				// with the same column span. For example, (4,4,1,3) with destRowNum 5 adds
				// (5,5,1,3).
				if ((merge.getFirstRow()==srcRowNum)&&(merge.getFirstColumn()==srcCellNum)&&(merge.getLastRow()==srcRowNum)) {
					sheet.addMergedRegion(new CellRangeAddress(destRowNum, destRowNum, srcCellNum,merge.getLastColumn()));
				}
			}
		}
	}

	/**
	 * double判定
	 */
	public static boolean isDouble(String value) {
		// Blank text is never treated as a number, so empty cells stay text.
		if (Util.isEmpty(value)) {
			return false;
		}

		try {
			// Double.parseDouble also accepts forms such as "1e3", "NaN" or "Infinity", so those
			// cells become numeric too.
			Double.parseDouble(value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
