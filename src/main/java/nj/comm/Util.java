/*
 * General helpers. It checks for blank values, formats the current date, logs an entity as pretty
 * JSON with fastjson, and reads and writes text, binary and CSV files. It also matches URLs
 * against the admit_first_url property and hands out sequence numbers. The sequence counter is a
 * static map shared across calls. It is seeded from a SQL query and guarded by the synchronized
 * getNext methods.
 */
package nj.comm;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import nj.comm.sql.Access;
import nj.comm.sql.Transact;

import org.apache.log4j.Logger;

/**
 * 汎用utility
 */
public class Util {

	private static Logger log;
	static {log = Logger.getLogger(Util.class.getName());}

	/**
	 * empty check
	 */
	public static boolean isEmpty(Object s) {
		// The value's toString is trimmed, so "  " counts as empty while 0 does not.
		if ((s==null)||(s.toString().trim().length()==0)) {
    		return true;
    	} else {
	    	return false;
    	}
	}

	/**
	 * yyyymmdd形式の日付
	 */
	public static String date8() {
		// A new formatter is made on every call, using the default time zone.
		return new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
	}

	/**
	 * yyyy/MM/dd形式の日付
	 */
	public static String date10() {
		return new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime());
	}

	/**
	 * yyyy/MM/dd HH:mm:ss形式の日付
	 */
	public static String date19() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
	}

	/**
	 * entityの中身を印刷
	 */
	public static void logEntity(Object entity) {
		if (entity!=null) {
			log.info("【エンティティ："+entity.getClass().getName()+"】");
			log.info(JSON.toJSONString(entity, true));
		} else {
			log.info("【エンティティ：null】");
		}
	}

	/**
	 * null を''に変化
	 */
	public static String display(Object o) {
		if (o==null) {
			return "";
		} else {
			return o.toString();
		}
	}

	/**
	 * 設定したURLのいずれかを含むか判定
	 */
	public static boolean isAdmitFirstUrl(String url) {
		// admit_first_url is a comma-separated list; each trimmed entry is matched anywhere in url
		// with contains, not only at the start.
		String[] ss = Property.get("admit_first_url").split(",");
		for (String w:ss) {
			if (url.contains(w.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * テキストファイルを読み込む
	 */
	public static String[] readTextFile(String path,String charset) throws Exception {
		BufferedReader inFile = new BufferedReader(new InputStreamReader(new FileInputStream(path),charset));
		String line = "";
		StringBuffer buff = new StringBuffer();
		// readLine drops line ends; each line gets "\n" back, and then split drops trailing empty
		// strings, so trailing blank lines are lost and an empty file gives {""}.
		while((line = inFile.readLine())!=null) {
			buff.append(line);
			buff.append("\n");
		}
		inFile.close();

		return buff.toString().split("\n");
	}

	/**
	 * バイナリファイルを読み込む
	 */
	public static byte[] readBinaryFile(String path) throws Exception {
		File inFile = new File(path);
		FileInputStream inStream = new FileInputStream(inFile);
		// The buffer size is File.length cast to int.
		byte[] bytes = new byte[(int)inFile.length()];
		inStream.read(bytes);
		inStream.close();

		return bytes;
	}

	/**
	 * バイナリファイルを出力する
	 */
	public static void writeBinaryFile(String path, byte[] bytes) throws Exception {

		// Null or empty bytes write nothing and leave any existing file as it is.
		if ((bytes!=null)&&(bytes.length>0)) {
			File outFile = new File(path);
			FileOutputStream outStream = new FileOutputStream(outFile);
			outStream.write(bytes);
			outStream.close();
		}
	}

	/**
	 * テキストファイルを出力する
	 */
	public static void writeTextFile(String path, String value, String charset) throws Exception {
		// An existing file at path is overwritten.
		OutputStreamWriter outFile = new OutputStreamWriter(new FileOutputStream(path),charset);
		outFile.write(value);
		outFile.close();
	}

	/**
	 * Holds the last number given out for each item; it is created on first use and lives as long
	 * as the class.
	 */
	private static HashMap<String,Integer> sequences = null;
	/**
	 * 採番して次のシーケンス番号を返す
	 */
	public static synchronized Integer getNext(String item) throws Exception {
		return getNext(item,null);
	}

	/**
	 * 採番して次のシーケンス番号を返す
	 */
	public static synchronized Integer getNext(String item, Transact transact) throws Exception {
		if (sequences==null) {
			sequences = new HashMap<String,Integer>();
		}

		Integer seq = null;
		// The first request for an item runs the SQL stored in the property of that name and adds
		// 1, or starts at 1 if the query returns null. Later requests only add 1 to the cached
		// value. If the query returns 41, calls give 42, then 43.
		if (sequences.get(item)==null) {

			// Without a transaction, Access.selectSingle runs the query; otherwise the given
			// transaction does.
			if (transact==null) {
				seq = (Integer)Access.selectSingle(Property.get(item),"java.lang.Integer");
			} else {
				seq = (Integer)transact.selectSingle(Property.get(item),"java.lang.Integer",null);
			}

			if (seq==null) {
				seq = 1;
			} else {
				seq += 1;
			}
			sequences.put(item,seq);
		} else {
			seq = sequences.get(item);
			seq += 1;
			sequences.put(item,seq);
		}

		return seq;
	}

	/**
	 * CSVファイルを読み込む
	 */
	public static ArrayList<String[]> readCsvFile(String path, String charset) throws Exception {
		ArrayList<String[]> arr = new ArrayList<String[]>();
		BufferedReader inFile = new BufferedReader(new InputStreamReader(new FileInputStream(path),charset));
		String line = "";
		String record = "";
		int count = 0;
		while((line = inFile.readLine())!=null) {

			// ""の個数が奇数ならば、改行や、",", などの文字を含むレコードになるので、レコードが揃うまで処理を続ける
			for (int i=0;i<line.length();i++)	{
				if (line.charAt(i)=='"') {
					count++;
				}
			}
			if ("".equals(record)) {
				record = line;
			} else {
				record += "\n"+line;
			}
			count = count % 2;
			if (count==0) {
				arr.add(csvSplit(record));
				record = "";
			}

		}
		inFile.close();
		return arr;
	}

	/**
	 * CSVレコードを項目に分割する
	 */
	public static String[] csvSplit(String record) {
		ArrayList<String> arr = new ArrayList<String>();

		String value = "";
		Boolean isQuot = false;
		// A small state machine where isQuot marks being inside quotes. Quotes are kept in the
		// value and stripped later, and "" inside quotes becomes a single quote.
		for (int i=0;i<record.length();) {
			char c1 = record.charAt(i);
			char c2 = 0;
			// c2 stays 0 at the last character, so a closing quote at the end takes the c2!='"'
			// branch.
			if (i<record.length()-1) c2 = record.charAt(i+1);

			if ((!isQuot)&&(c1==',')) {
				arr.add(value);
				value = "";
				i++;
				isQuot = false;
			} else if ((!isQuot)&&(c1=='"')) {
				value = value + c1;
				i++;
				isQuot = true;
			} else if ((!isQuot)&&((c1!=',')&&(c1!='"'))) {
				value = value + c1;
				i++;
			} else if ((isQuot)&&(c1=='"')&&(c2=='"')) {
				value = value + c1;
				i=i+2;
			} else if ((isQuot)&&(c1=='"')&&(c2!='"')) {
				value = value + c1;
				i++;
				isQuot = false;
			} else if ((isQuot)&&(c1!='"')) {
				value = value + c1;
				i++;
			}
		}
		// The last field is added after the loop, so "a," gives {"a",""} and an empty record gives
		// {""}. For "\"a\"\"b\",c" the fields before stripping are "\"a\"b\"" and "c".
		arr.add(value);

		String[] items = new String[arr.size()];
		for (int i=0;i<arr.size();i++) {
			items[i] = arr.get(i);
		}

		// CSV読み込み加工
		for (int i=0;i<items.length;i++) {
			// Only the trimmed value is tested. Quoted items lose their outer quotes, and an
			// unquoted NULL in any case becomes null. Other items keep their surrounding spaces,
			// and a quoted "NULL" stays text.
			value = items[i].trim();
			if ((value.length()>1)&&(value.charAt(0) =='"')&&(value.charAt(value.length()-1) =='"')) {
				items[i] = value.substring(1,value.length()-1);
			} else if ("NULL".equalsIgnoreCase(value)) {
				items[i] = null;
			}
		}

		return items;
	}

}
