/*
 * Helpers that rewrite SQL text and prepare small expressions for Expression. strongFormat puts
 * spaces around operators outside quotes, strongSplit cuts the result on spaces and joins a unary
 * minus to its operand, and toBigBracket turns comparison groups into braces; Expression calls
 * them in that order. toCountSql and toPageSql turn a query into a row count and a page slice.
 * They look for marker lines IT_IS_NOT_PAGE_DISTINCT, IT_IS_PAGE_FROM and IT_IS_PAGE_ORDER_BY
 * first and fall back to keyword regexes. Several methods branch on the db_name value from
 * Property.get, so their output changes with that setting.
 */
package nj.comm.sql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nj.comm.Property;
import nj.comm.Util;

import org.apache.log4j.Logger;

public class CUtil {

	/**
	 * strongFormat writes this in place of each space inside quotes, so strongSplit, which splits
	 * on runs of spaces, leaves a quoted literal as one token.
	 */
	public static final String SPACE = "&nbsp;";

	public static final String DOUBLE_QUOTATION = "&#34;";

	/**
	 * toLiteral wraps string values in this entity rather than in a raw apostrophe.
	 */
	public static final String SINGLE_QUOTATION = "&#39;";

	public static final String[] SQL_KEYS = { 	

			"INSERT", "VALUES", "UPDATE", "SELECT", "FROM", "WHERE"



	};

	private static Logger log = Logger.getLogger(CUtil.class.getName());

	/**
	 * Strips only space, tab, CR and LF from both ends; other control characters stay. For
	 * example, "\t a b \n" gives "a b", and null or empty gives "".
	 */
	public static String strongTrim(String s) {

		if (s == null || "".equals(s)) {
			return "";
		}

		char[] cs = s.toCharArray();

		int i;
		for (i = 0; i < cs.length; i++) {
			if (cs[i] != ' ' && cs[i] != '\t' && cs[i] != '\r' && cs[i] != '\n') {
				break;
			}
		}
		int j;
		for (j = cs.length - 1; j >= 0; j--) {
			if (cs[j] != ' ' && cs[j] != '\t' && cs[j] != '\r' && cs[j] != '\n') {
				break;
			}
		}

		// An all-whitespace input leaves i at cs.length and j at -1, so this gives "".
		if (i > j || i >= cs.length || j < 0) {
			return "";
		} else {
			return new String(cs, i, j - i + 1);
		}
	}

	/**
	 * Tracks quote state in quotation, where a space means outside quotes. Outside quotes,
	 * operators and parentheses get spaces on both sides and tab, CR and LF each become a single
	 * space. Inside quotes, characters are copied as they are, except spaces. For example, "a>=-1"
	 * becomes "a >=  - 1", which strongSplit then turns into a, >=, -1.
	 */
	public static String strongFormat(String s) {

		StringBuilder ret = new StringBuilder();
		char quotation = ' ';
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			switch (c) {
			case '-':
			case '+':
			case '*':
			case '/':
			case '%':
				if (quotation == ' ') {
					ret.append(' ').append(c).append(' ');
				} else {
					ret.append(c);
				}
				break;

			case '(':
			case ')':
				if (quotation == ' ') {
					ret.append(' ').append(c).append(' ');
				} else {
					ret.append(c);
				}
				break;
			
			case '=':
				// Only "==" and "!=" are padded; a lone '=' or '!' is copied with no spaces.
				if (quotation == ' ' && i + 1 < s.length() && s.charAt(i + 1) == '=') {
					ret.append(" == ");
					i++;
				} else {
					ret.append(c);
				}
				break;
			case '!':
				if (quotation == ' ' && i + 1 < s.length() && s.charAt(i + 1) == '=') {
					ret.append(" != ");
					i++;
				} else {
					ret.append(c);
				}
				break;
			case '>':
				if (quotation == ' ' && i + 1 < s.length() && s.charAt(i + 1) == '=') {
					ret.append(" >= ");
					i++;
				} else if (quotation == ' ') {
					ret.append(" > ");
				} else {
					ret.append(c);
				}
				break;
			case '<':
				if (quotation == ' ' && i + 1 < s.length() && s.charAt(i + 1) == '=') {
					ret.append(" <= ");
					i++;
				} else if (quotation == ' ') {
					ret.append(" < ");
				} else {
					ret.append(c);
				}
				break;

			case ' ':
				if (quotation == ' ') {
					ret.append(c);
				} else {
					ret.append(SPACE);
				}
				break;

			case '\t':
			case '\n':
			case '\r':
				if (quotation == ' ') {
					ret.append(' ');
				} else {
					ret.append(c);
				}
				break;

			// A single quote inside a double-quoted run neither opens nor closes a quote, and the
			// other way round; the quote character itself is always kept.
			case '\'':
				if (quotation == '\'') {
					quotation = ' ';
				} else if (quotation == ' ') {
					quotation = '\'';
				}
				ret.append(c);
				break;

			case '"':
				if (quotation == '"') {
					quotation = ' ';
				} else if (quotation == ' ') {
					quotation = '"';
				}
				ret.append(c);
				break;

			default:
				ret.append(c);
				break;
			}
		}

		return ret.toString();
	}

	/**
	 * Expects trimmed input, as the callers pass strongTrim output; a leading space would give an
	 * empty first token. A minus counts as unary at the start, right after "(", or after a
	 * comparison, in, not, and, or. For example, "( - 3 )" gives the single token -3 with its
	 * parentheses dropped, while "( - 3 + 1 )" gives (, -3, +, 1, ).
	 */
	public static String[] strongSplit(String s) {

		String[] ss = s.split(" +");
		ArrayList<String> ar = new ArrayList<String>();
		for (int i = 0; i < ss.length; i++) {
			if (i == 0 && "-".equals(ss[i])) {
				ar.add("-" + ss[++i]);
			} else if ("(".equals(ss[i]) && "-".equals(ss[i + 1])) {
				if (")".equals(ss[i + 3])) {
					ar.add("-" + ss[i + 2]);
					i += 3;
				} else {
					ar.add("(");
					i += 2;
					ar.add("-" + ss[i]);
				}
			} else if ("-".equals(ss[i]) && ("==".equals(ss[i - 1]) || "!=".equals(ss[i - 1])
					|| ">".equals(ss[i - 1]) || ">=".equals(ss[i - 1]) || "<".equals(ss[i - 1])
					|| "<=".equals(ss[i - 1]) || "in".equalsIgnoreCase(ss[i - 1]) || "not".equalsIgnoreCase(ss[i - 1])
					|| "and".equalsIgnoreCase(ss[i - 1]) || "or".equalsIgnoreCase(ss[i - 1]))) {
				i++;
				ar.add("-" + ss[i]);
			} else {
				ar.add(ss[i]);
			}
		}

		String[] ret = new String[ar.size()];
		for (int j = 0; j < ret.length; j++) {
			ret[j] = ar.get(j);
		}
		return ret;
	}

	/**
	 * Comma-joined literal list. Strings are wrapped in SINGLE_QUOTATION, null becomes null, and
	 * anything else uses toString. For example, {"a", 1, null} gives &#39;a&#39;,1,null. A null or
	 * empty array gives "".
	 */
	public static String toLiteral(Object[] ss) {

		StringBuilder result = new StringBuilder();

		if (ss != null && ss.length > 0) {
			for (int i = 0; i < ss.length; i++) {
				if (i != 0) {
					result.append(",");
				}

				if (ss[i] != null && ss[i] instanceof String) {
					result.append(SINGLE_QUOTATION + ss[i] + SINGLE_QUOTATION);
				} else {
					result.append((ss[i] == null ? "null" : ss[i]));
				}
			}
		}
		return result.toString();
	}

	/**
	 * Same rules as the array overload; a list of "x" and 2 gives &#39;x&#39;,2.
	 */
	public static String toLiteral(List<?> ss) {

		StringBuilder result = new StringBuilder();

		if (ss != null && ss.size() > 0) {
			for (int i = 0; i < ss.size(); i++) {
				if (i != 0) {
					result.append(",");
				}

				if (ss.get(i) != null && ss.get(i) instanceof String) {
					result.append(SINGLE_QUOTATION + ss.get(i) + SINGLE_QUOTATION);
				} else {
					result.append((ss.get(i) == null ? "null" : ss.get(i)));
				}
			}
		}
		return result.toString();
	}

	/**
	 * Builds a SELECT count(*) query. A DISTINCT query is kept whole as a subquery named table1.
	 * Otherwise the select list is replaced by the text from the first FROM, and a trailing ORDER
	 * BY is cut off. For example, "SELECT a\nFROM t\nWHERE x = 1\nORDER BY a" becomes "    SELECT
	 * count(*) FROM t\nWHERE x = 1". Matching runs on an upper-cased copy, and its offsets are
	 * used on the original text.
	 */
	public static String toCountSql(String sql) {

		int start = 0;
		boolean isDistinct = false;

		String ret = "    SELECT count(*) ";

		// A marker counts only on a line with line breaks before and after it. This marker turns
		// off DISTINCT detection.
		Pattern p = Pattern.compile("[\\n\\r]+.*IT_IS_NOT_PAGE_DISTINCT.*[\\n\\r]+");
		Matcher m = p.matcher(sql.toUpperCase());
		if (m.find(0)) {
			isDistinct = false;
		} else {
			// The surrounding character classes stop a match inside identifiers, #name#
			// placeholders or quoted names; MY_DISTINCT, for example, is not matched.
			p = Pattern.compile("[^\\p{Alnum}_#\"']\\s*DISTINCT\\s*[^\\p{Alnum}_#\"']");
			m = p.matcher(sql.toUpperCase());
			if (m.find(0)) {
				isDistinct = true;
			}
		}

		if (isDistinct) {
			ret += "\n    FROM ( \n" + sql;
		} else {

			p = Pattern.compile("[\\n\\r]+.*IT_IS_PAGE_FROM.*[\\n\\r]+");
			m = p.matcher(sql.toUpperCase());
			if (m.find(0)) {
				// The count query keeps only the text after the marker line, so that text must
				// begin with the FROM part.
				ret += "\n" + sql.substring(m.end());
			} else {
				p = Pattern.compile("[^\\p{Alnum}_#\"']\\s*FROM\\s*[^\\p{Alnum}_#\"']");
				m = p.matcher(sql.toUpperCase());
				m.find(0);
				// The +1 skips the delimiter character that the regex matched before FROM.
				ret += sql.substring(m.start() + 1);
			}
		}


		// The ORDER BY search runs on the count query built so far. Without a marker, the last
		// ORDER BY is used, so an earlier one inside a subquery is kept.
		p = Pattern.compile("[\\n\\r]+.*IT_IS_PAGE_ORDER_BY.*[\\n\\r]+");
		m = p.matcher(ret.toUpperCase());
		if (m.find(0)) {
			ret = ret.substring(0, m.start());
		} else {

			p = Pattern.compile("[^\\p{Alnum}_#\"']ORDER\\s+BY[^\\p{Alnum}_#\"']");
			m = p.matcher(ret.toUpperCase());
			if (m.find(0)) {
				start = m.start();
				while (m.find()) {
					start = m.start();
				}
				ret = ret.substring(0, start);
			}
		}
		// Closes the subquery opened for the DISTINCT case.
		if (isDistinct) {
			ret += "\n    ) as table1";
		}

		log.info("【SQL文出力：　件数抽出】");
		log.info("\n" + ret);

		return ret;
	}

	/**
	 * Adds paging for db_name; other db_name values get only the trim and the semicolon removal.
	 * With limit 10 and offset 20, PostgreSql gets " LIMIT 10 OFFSET 20" and MySql gets " LIMIT
	 * 20, 10". SqlServer and DB2 wrap the query with row_number() and keep rowno 21 to 30; Oracle
	 * does the same with rownum.
	 */
	public static String toPageSql(String sql, Integer limit, Integer offset) {

		int orderBy = 0;

		String ret = strongTrim(sql);

		// Only one trailing semicolon is removed, so the paging clause lands inside the statement.
		if (ret.endsWith(";")) {
			ret = ret.substring(0, ret.length() - 1);
		}

		if ("PostgreSql".equalsIgnoreCase(Property.get("db_name"))) {
			ret += (" LIMIT " + limit) + (" OFFSET " + offset);
		} else if ("MySql".equalsIgnoreCase(Property.get("db_name"))) {
			ret += (" LIMIT " + offset) + (", " + limit);
		} else if ("SqlServer".equalsIgnoreCase(Property.get("db_name")) || "DB2".equalsIgnoreCase(Property.get("db_name"))) {

			Pattern p = Pattern.compile("[\\n\\r]+.*IT_IS_PAGE_ORDER_BY.*[\\n\\r]+");
			Matcher m = p.matcher(ret.toUpperCase());
			if (m.find(0)) {
				orderBy = m.start();
			} else {

				p = Pattern.compile("[^\\p{Alnum}_#\"']\\s*ORDER\\s+BY\\s*[^\\p{Alnum}_#\"']");
				m = p.matcher(ret.toUpperCase());
				if (m.find(0)) {
					orderBy = m.start();
					while (m.find()) {
						orderBy = m.start();
					}
				}
			}

			// Finds the first SELECT, which may sit at the very start; m.end() points just past
			// the character after SELECT, where row_number() is put in.
			p = Pattern.compile("(^|[^\\p{Alnum}_#\"'])SELECT[^\\p{Alnum}_#\"']");
			m = p.matcher(ret.toUpperCase());
			m.find(0);

			// When an ORDER BY exists, its clause, with double quotes removed, orders
			// row_number(), and the original ORDER BY is added again to the outer query. Without
			// one, row_number() uses ORDER BY rand(), or an empty over() for DB2.
			if (orderBy > 0) {
				ret = "SELECT * \nFROM ( \n    "
						+ ret.substring(0, m.end()) + "        row_number() over ( \n"
						+ ret.substring(orderBy + 1).replaceAll("\"", "") + "    ) as rowno,\n"
						+ ret.substring(m.end(), orderBy + 1) + ") tbl\n" + "WHERE rowno > " + offset
						+ " AND rowno <= " + (offset + limit) + ret.substring(orderBy);
			} else {

				ret = "SELECT * \n FROM ( \n    "
						+ ret.substring(0, m.end()) + "        row_number() over ("
						+ ("DB2".equalsIgnoreCase(Property.get("db_name")) ? " " : " ORDER BY rand() ") + ") as rowno,\n"
						+ ret.substring(m.end()) + ") tbl\n" + "WHERE rowno > " + offset + " AND rowno <= "
						+ (offset + limit);
			}
		} else if ("Oracle".equalsIgnoreCase(Property.get("db_name"))) {

			// rownum is given the quoted alias "rowno", and the outer WHERE filters on it.
			Pattern p = Pattern.compile("(^|[^\\p{Alnum}_#\"'])SELECT[^\\p{Alnum}_#\"']");
			Matcher m = p.matcher(ret.toUpperCase());
			m.find(0);

			ret = "SELECT * \n FROM ( \n    "
					+ ret.substring(0, m.end())
					+ "        rownum as \"rowno\",\n"
					+ (ret.substring(m.end()))
					+ ") tbl\n"
					+ "WHERE \"rowno\" > " + (offset)
					+ " AND \"rowno\" <= " + (offset + limit);
		}

		log.info("【SQL文出力：　 改ページ】");
		log.info("\n" + ret);

		return ret;
	}

	/**
	 * Returns 0 whenever offset is below count. Otherwise it returns the start of the last page.
	 * For count 25, limit 10, offset 30, that is 2*10 = 20; for count 30 it is 30, which equals
	 * count, so the result is 30-10 = 20. A zero limit throws ArithmeticException in that branch.
	 */
	public static Integer toEndPage(final Integer count, Integer limit, Integer offset) {

		Integer off = 0;

		if (offset >= count) {
			off = (count / limit) * limit;
			// intValue() compares the numbers, whereas == on two Integer objects would compare
			// references.
			if (off.intValue() == count.intValue() && count > 0) {
				off = count - limit;
			}
		}
		return off;
	}

	/**
	 * Drops lines for which Util.isEmpty is true and ends each kept line with \n; it splits only
	 * on \n, so \r characters stay in the lines.
	 */
	public static String formatSql(String sql) {

		StringBuilder ret = new StringBuilder();
		String[] lines = sql.split("\n");
		for (String line : lines) {
			if (!Util.isEmpty(line)) {
				ret.append(line + "\n");
			}
		}
		return ret.toString();
	}

	/**
	 * Works on src in place and returns the same array. For each "(", it scans to the matching
	 * ")". If ==, !=, >, >=, <, <= or lowercase in appears anywhere in between, nested groups
	 * included, the pair becomes { }. For example, in ( a == 1 ) and ( b + 1 ), only the first
	 * pair changes.
	 */
	public static String[] toBigBracket(String[] src) {

		String[] ret = src;

		for (int i = 0; i < ret.length; i++) {
			if ("(".equals(ret[i])) {
				boolean isRelation = false;
				// A nested "(" lowers this and each ")" raises it, so it first reaches 1 at the
				// matching ")" of position i.
				int isMatch = 0;
				for (int j = i + 1; j < ret.length; j++) {

					if (")".equals(ret[j])) {

						isMatch++;

						if (isMatch == 1) {

							if (isRelation) {
								ret[i] = "{";
								ret[j] = "}";
							}

							break;
						}

					} else if ("(".equals(ret[j])) {
						isMatch--;

					} else if ("==".equals(ret[j]) || "!=".equals(ret[j]) || ">".equals(ret[j]) || ">=".equals(ret[j])
							|| "<".equals(ret[j]) || "<=".equals(ret[j]) || "in".equals(ret[j])) {
						isRelation = true;
					}
				}
			}
		}

		String debug = "【論理式: ";
		for (int i = 0; i < ret.length; i++) {
			debug += ret[i] + " ";
		}
		debug += "】";
		log.debug(debug);

		return ret;
	}

	/**
	 * Upper-cases the first character, then removes each underscore and upper-cases the character
	 * after it; "user_name_id" gives "UserNameId". Other letters keep their case, so "USER_ID"
	 * gives "USERID".
	 */
	public static String toJavaName(String s) {

		String ret = s;

		if (ret.length() == 1) {
			ret = ret.toUpperCase();

		} else {
			ret = ret.substring(0, 1).toUpperCase() + ret.substring(1, ret.length());
		}

		int i = ret.indexOf("_");
		// Stops when the underscore is the last character, so "abc_" gives "Abc_".
		while (i >= 0 && i < ret.length() - 1) {
			ret = ret.substring(0, i) + ret.substring(i + 1, i + 2).toUpperCase() + ret.substring(i + 2);
			i = ret.indexOf("_");
		}

		return ret;
	}

	/**
	 * db_insert_duplicate_key holds comma-separated message fragments; the result is true as soon
	 * as msg contains any trimmed fragment.
	 */
	public static boolean isDuplicateKey(String msg) {

		String[] words = Property.get("db_insert_duplicate_key").split(",");

		for (String w : words) {
			if (msg.contains(w.trim())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Replaces each #name# placeholder (no # or whitespace inside) with ?. "id = #id# AND x = #x#"
	 * becomes "id = ? AND x = ?", so values are bound in the order the placeholders appear.
	 */
	public static String toPreparedSql(String sql) {

		String preSql = sql;

		Pattern p = Pattern.compile("#[^#\\s]+#");
		Matcher m = p.matcher(preSql);
		preSql = m.replaceAll("?");

		return preSql;
	}

	/**
	 * "000000" pads a short fraction, e.g. ".5" becomes ".5000000". The result is cut to 26 characters
	 * (microseconds), 19 for MySQL (seconds), or 23 otherwise (milliseconds).
	 */
	public static String toTimestampString(Timestamp t) {

		if (t == null) {
			return "";
		}

		// Timestamp.toString always gives at least one fraction digit (19 + ".0" = 21 characters),
		// so with six zeros added the string is at least 27 characters and every cut below fits.
		String ret = t.toString() + "000000";
		String db = Property.get("db_name");
		if ("PostgreSql".equalsIgnoreCase(db)
				|| "Oracle".equalsIgnoreCase(db)
				|| "DB2".equalsIgnoreCase(db)) {
			ret = ret.substring(0, 26);
		} else if ("MySql".equalsIgnoreCase(db)) {
			ret = ret.substring(0, 19);
		} else {
			ret = ret.substring(0, 23);
		}

		return ret;
	}

	/**
	 * Only for MySql and non-empty input: every backslash is doubled, so a\b becomes a\\b. Other
	 * databases get the word back unchanged.
	 */
	public static String escape(String word) {

		String ret = word;
		String db = Property.get("db_name");
		if ("MySql".equalsIgnoreCase(db) && !Util.isEmpty(ret)) {

			ret = ret.replaceAll("\\\\", "\\\\\\\\");
		}
		return ret;
	}

	public static String escapeLike(String word) {

		String ret = word;
		String db = Property.get("db_name");
		if ("MySql".equalsIgnoreCase(db) && !Util.isEmpty(ret)) {

			// Backslashes are doubled before % and _ get their escape backslash; doing it the
			// other way round would double those new backslashes too. For example, 5%_a\b becomes
			// 5\%\_a\\b.
			ret = escape(ret).replace("%", "\\%").replace("_", "\\_");
		}
		return ret;
	}
}
