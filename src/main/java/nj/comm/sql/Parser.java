/*
 * Builds SQL text from a named sql element in an XML resource, keeping or dropping if/elseif/else
 * tags by testing them against an entity object, then replacing #name# placeholders with literals
 * read from that entity. parserSql loads the element, and parseElement walks its tree, asking
 * invalid whether each tag is kept. invalid evaluates test attributes through express, which fills
 * in placeholders, splits the condition into tokens and hands them to conclude. conclude reads
 * and/or/not and braces left to right and calls simple or simpleNumber for each comparison.
 * entityValue serves both the SQL path and the condition path, wrapping text in &#39; entities
 * that later steps strip or turn into quotes.
 */
package nj.comm.sql;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;

/**
 * All members are static and share only the logger, so calls need no order.
 */
public class Parser {

	private static Logger log = Logger.getLogger(Parser.class.getName());

	/**
	 * Replaces only the $#name# and ##name# forms, so bare #name# placeholders stay in the
	 * returned text.
	 */
	public static String getPreSql(String file, String id, Object entity)
			throws Exception {
		return parserSql(file, id, entity, true);
	}

	/**
	 * Replaces every placeholder form, bare #name# included, so the text holds literal values
	 * only.
	 */
	public static String getSql(String file, String id, Object entity)
			throws Exception {
		return parserSql(file, id, entity, false);
	}

	public static String parserSql(String file, String id, Object entity,
			boolean isPre) throws Exception {
		SAXReader saxReader = new SAXReader();
		// The file is a resource path resolved by the context class loader, so it is relative to
		// the classpath root.
		Document doc = saxReader.read(Thread.currentThread()
				.getContextClassLoader().getResourceAsStream(file));
		// If no sql element carries the id, sqlNode is null and the asXML call below throws
		// NullPointerException.
		Node sqlNode = doc.selectSingleNode("/sqls/sql[@id=\'" + id + "\']");
		// Parsing the node's XML again makes the sql element the root of its own document.
		Document doc2 = DocumentHelper.parseText(sqlNode.asXML());

		Element root = doc2.getRootElement();

		// The root is a plain element, so invalid returns 1 for it and its whole body is walked;
		// false means no if chain comes before it.
		String src = parseElement(root, entity, false).getSrc();
		src = CUtil.formatSql(src);
		// src2 is never rewritten, so the match positions found in it stay valid while src
		// changes.
		String src2 = src;
		String field;
		String value;

		Pattern p = Pattern.compile("#[^#\\s]+#");
		Matcher m = p.matcher(src2);

		int start = 0;
		while (m.find(start)) {
			field = src2.substring(m.start(), m.end());
			start = m.end();

			// Example: for #name# whose getter returns Tom, value is &#39;Tom&#39;.
			value = entityValue(entity, field);

			// A null value, an empty array or an empty list is written as the SQL word null for
			// every placeholder form.
			if (value == null) {
				// The prefixed forms are replaced before the bare form because #name# is contained
				// in $#name# and ##name#; replacing it first would leave a stray $ or # before the
				// value.
				src = src.replaceAll("\\$" + field, "null");
				src = src.replaceAll("#" + field, "null");
				if (!isPre)
					src = src.replaceAll(field, "null");
			} else {
				// raw value for $-placeholders: strip the surrounding quote entities
				String value2 = value;
				// Removes the &#39; wrappers that entityValue adds around text, so $#name# inserts
				// the bare text: &#39;Tom&#39; (13 chars) becomes Tom. The minimum length of 10
				// covers both 5-character entities.
				if (value2.length() >= 10
						&& value2.indexOf("&#39;") == 0
						&& value2.charAt(value2.length() - 1) == ';') {
					value2 = value2.substring(5, value2.length() - 5);
				}
				src = src.replaceAll("\\$" + field,
						Matcher.quoteReplacement(value2));
				// After CUtil.escape, backslash and $ are escaped for replaceAll, real single
				// quotes are doubled for SQL, and only then do the &#39; wrappers become the
				// enclosing quotes, so text reaching the chain as &#39;O'Neil&#39; ends up as
				// 'O''Neil'.
				src = src.replaceAll("#" + field, CUtil.escape(value)
						.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$",
								"\\\\\\$").replaceAll("'", "''")
						.replaceAll("&#39;", "'"));
				if (!isPre)
					src = src.replaceAll(field, CUtil.escape(value)
							.replaceAll("\\\\", "\\\\\\\\")
							.replaceAll("\\$", "\\\\\\$").replaceAll("'", "''")
							.replaceAll("&#39;", "'"));
			}
		}

		src = CUtil.formatSql(src);

		// isPre changes only the log heading here; the element walk is the same in both modes.
		if (isPre) {
			log.info("【PreparedStatement SQL文出力:id=" + id + "】");
		} else {
			log.info("【Statement SQL文出力:id=" + id + "】");
		}

		log.info("\n" + src);

		return src;
	}

	public static Valid parseElement(Element el, Object entity, boolean pre)
			throws Exception {
		// status records whether this element is an if or elseif whose branch was taken, or was
		// skipped because an earlier branch was taken. The caller passes it to the next sibling as
		// pre.
		Valid ret = new Valid(false, "");

		int v = invalid(el, entity, pre);
		if (v == 2 || v == 3) {
			ret.setStatus(true);
		} else {
			ret.setStatus(false);
		}

		// Codes 0 and 3 drop the element and its body, and the parent receives an empty src.
		if (v == 0 || v == 3)
			return ret;

		// An element with no content has no child elements either, so this branch returns an empty
		// src.
		if (!el.hasContent()) {
			List<Element> es = el.elements();
			Valid sub = new Valid(false, "");
			for (Element e : es) {
				sub = parseElement(e, entity, sub.getStatus());
				ret.setSrc(ret.getSrc() + sub.getSrc());
			}
			return ret;
		}

		if (el.hasContent()) {
			// nodeIterator yields text, CDATA and child elements in document order; other node
			// kinds, such as comments, add nothing.
			Iterator it = el.nodeIterator();

			// sub is carried across siblings, and text nodes leave it untouched, so whitespace
			// between </if> and <elseif> keeps the chain. Any ordinary child element returns
			// status false and ends it.
			Valid sub = new Valid(false, "");
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof Text) {
					ret.setSrc(ret.getSrc() + ((Text) obj).getText());
				} else if (obj instanceof Element) {
					sub = parseElement((Element) obj, entity, sub.getStatus());
					ret.setSrc(ret.getSrc() + sub.getSrc());
				} else if (obj instanceof CDATA) {
					ret.setSrc(ret.getSrc() + ((CDATA) obj).getText());
				}
			}
			return ret;
		}

		ret.setSrc(ret.getSrc() + el.getText());
		return ret;
	}

	// 0: skip, 1: include, 2: include and mark matched, 3: skip but keep matched state
	public static int invalid(Element e, Object entity, boolean pre)
			throws Exception {
		// pre tells whether an earlier if or elseif in the same chain matched. Example chain
		// if(false), elseif(true), else: the if gives 0, the elseif gets pre false and gives 2,
		// and the else gets pre true and gives 0.
		int ret = 0;
		boolean b = false;

		switch (e.getName().toLowerCase()) {
		case "if":
			// A plain if ignores pre, so it always starts a new chain.
			b = express(e.attributeValue("test"), entity);
			if (b)
				ret = 2;
			break;
		case "elseif":
			// Once a branch has matched, this test is not evaluated at all.
			b = !pre && express(e.attributeValue("test"), entity);
			if (b)
				ret = 2;
			if (pre && !b)
				ret = 3;
			break;
		case "else":
			// else gives 1 rather than 2, so the status it passes on is false.
			b = !pre;
			if (b)
				ret = 1;
			break;
		default:
			ret = 1;
		}

		return ret;
	}

	public static boolean express(String exprText, Object entity)
			throws Exception {
		String field;
		String value;
		// Placeholders are found in the raw exprText but replaced in the normalized expr, so each
		// must appear unchanged in expr for replaceAll to find it.
		String expr = CUtil.strongTrim(CUtil.strongFormat(exprText));

		Pattern p = Pattern.compile("#[^#\\s]+#");
		Matcher m = p.matcher(exprText);

		int start = 0;
		while (m.find(start)) {
			field = exprText.substring(m.start(), m.end());
			start = m.end();
			value = entityValue(entity, field);
			if (value == null) {
				// An absent value becomes the bare word null, which simple and simpleNumber handle
				// as a null operand.
				expr = expr.replaceAll(field, "null");
			} else {
				String value2 = value;
				if (value2.length() >= 10
						&& value2.indexOf("&#39;") == 0
						&& value2.charAt(value2.length() - 1) == ';') {
					value2 = value2.substring(5, value2.length() - 5);
				}

				expr = expr.replaceAll("\\$" + field,
						Matcher.quoteReplacement(value2));

				// Quote characters inside the value become &#34; and &#39; entities, so no raw
				// quotes reach CUtil.strongSplit; simple and simpleNumber decode them before
				// comparing.
				expr = expr.replaceAll(field, value.replaceAll("\\\\",
						"\\\\\\\\").replaceAll("\\$", "\\\\\\$")
						.replaceAll("\"", "&#34;").replaceAll("'", "&#39;"));
			}
		}

		expr = CUtil.strongTrim(CUtil.strongFormat(expr));

		String[] ss = CUtil.strongSplit(expr);
		// conclude treats only { and } tokens as grouping.
		ss = CUtil.toBigBracket(ss);

		boolean ret = conclude(ss);

		log.debug("【論理式結果: " + ret + "】");

		return ret;
	}

	public static boolean conclude(String[] ss) throws Exception {
		// ret is overwritten by each comparison, so the result is that of the last comparison
		// evaluated, with no precedence of and over or. Example: a == 1 or b == 2 and c == 3 with
		// a == 1 true skips to the and, then returns c == 3.
		boolean ret = true;
		boolean isNot = false;
		String x, y, ep;
		int isMatch = 0;
		int i = 0;
		while (i < ss.length) {

			switch (ss[i].toLowerCase()) {
			case "{":
				// Tokens { x == 1 { y == 2 } } from index 0: the inner { drops isMatch to -1, its
				// } brings it back to 0, and the last } reaches 1. inner then gets the 8 tokens
				// between the outer braces.
				int start = i;
				isMatch = 0;
				while (isMatch != 1) {
					i++;
					if ("}".equals(ss[i])) {
						isMatch++;
					} else {
						if ("{".equals(ss[i]))
							isMatch--;
					}
				}
				String[] inner = new String[(i - start - 1)];

				for (int j = 0; j < (i - start - 1); j++) {
					inner[j] = ss[start + 1 + j];
				}

				ret = conclude(inner);
				// not applies only to the next group or comparison and is reset after use; two
				// nots in a row cancel.
				if (isNot) {
					ret = !ret;
					isNot = !isNot;
					log.debug("[ not... ] = " + ret);
				}
				i++;
				continue;
			case "not":
				isNot = !isNot;
				i++;
				continue;
			case "and":
				// After a false result, the tokens up to the next top-level or, or up to the end,
				// are skipped. Braces are counted so that an or inside a group does not stop the
				// skip.
				if (!ret) {
					isMatch = 0;
					while (true) {
						i++;
						if (i == ss.length) {
							break;
						}

						if ("{".endsWith(ss[i])) {
							isMatch--;
						} else {
							if ("}".endsWith(ss[i]))
								isMatch++;
						}
						if (isMatch == 0) {
							if ("or".equals(ss[i].toLowerCase())) {
								break;
							}
						}
					}
					continue;
				}
				i++;
				continue;
			case "or":
				// After a true result, the tokens up to the next top-level and are skipped, and
				// evaluation resumes there with ret still true.
				if (ret) {
					isMatch = 0;
					while (true) {
						i++;
						if (i == ss.length) {
							break;
						}

						if ("{".endsWith(ss[i])) {
							isMatch--;
						} else {
							if ("}".endsWith(ss[i]))
								isMatch++;
						}
						if (isMatch == 0) {
							if ("and".equals(ss[i].toLowerCase())) {
								break;
							}
						}
					}
					continue;
				}
				i++;
				continue;
			}

			// x is every token up to the first operator, and y is every token after it up to the
			// next and or or, with the tokens of each side joined by single spaces. Example: 5 >=
			// 3 and gives x 5, ep >= and y 3.
			x = ss[i];
			i++;

			while (true) {
				if ("==".equals(ss[i])) {
					break;
				} else if ("!=".equals(ss[i])) {
					break;
				} else if (">".equals(ss[i])) {
					break;
				} else if (">=".equals(ss[i])) {
					break;
				} else if ("<".equals(ss[i])) {
					break;
				} else if ("<=".equals(ss[i])) {
					break;
				} else if ("in".equalsIgnoreCase(ss[i])) {
					break;
				}
				x += (" " + ss[i]);
				i++;
			}
			ep = ss[i];
			i++;

			y = ss[i];
			i++;
			while (true) {
				if (i >= ss.length) {
					break;
				} else if ("and".equalsIgnoreCase(ss[i])) {
					break;
				} else if ("or".equalsIgnoreCase(ss[i])) {
					break;
				}
				y += (" " + ss[i]);
				i++;
			}

			ret = simple(x, ep, y);
			if (isNot) {
				ret = !ret;
				isNot = !isNot;
				log.debug("[ not... ] = " + ret);
			}
		}

		return ret;
	}

	public static String entityValue(Object entity, String field)
			throws Exception {
		// dot is the index of the first period, e.g. 5 in #dept.name#. It marks a .length# or
		// .size# suffix or a nested property.
		int dot = field.indexOf(".");

		if (entity == null) {
			return null;
		} else if (entity instanceof String) {
			return "&#39;" + entity + "&#39;";
		} else if (entity instanceof Integer || entity instanceof Long
				|| entity instanceof Float || entity instanceof Double
				|| entity instanceof BigDecimal) {
			return entity.toString();
		} else if (entity instanceof Timestamp) {
			return "&#39;" + CUtil.toTimestampString((Timestamp) entity)
					+ "&#39;";
		} else if (entity instanceof byte[]) {
			// Binary values are written as a ? marker, not as a literal.
			return "?";
		} else if (entity instanceof Object[] && dot > 0
				&& "length#".equalsIgnoreCase(field.substring(dot + 1))) {
			return ((Object[]) entity).length + "";
		} else if (entity instanceof Object[]
				&& ((Object[]) entity).length == 0) {
			return null;
		} else if (entity instanceof Object[]) {
			return CUtil.toLiteral((Object[]) entity);
		} else if (entity instanceof List && dot > 0
				&& "size#".equalsIgnoreCase(field.substring(dot + 1))) {
			return ((List) entity).size() + "";
		} else if (entity instanceof List && ((List) entity).size() == 0) {
			return null;
		} else if (entity instanceof List) {
			return CUtil.toLiteral((List) entity);
		}

		// The property name is the text between the leading # and the first period or the closing
		// #: #dept.name# gives dept and #age# gives age. It is passed to CUtil.toJavaName, and
		// getMethod throws NoSuchMethodException if no public getter matches.
		String f = field.substring(1, dot > 0 ? dot : field.length() - 1);
		f = CUtil.toJavaName(f);

		Method method = entity.getClass().getMethod("get" + f);
		Object object = method.invoke(entity);

		if (object == null) {
			return null;
		} else if (object instanceof Integer || object instanceof Long
				|| object instanceof Float || object instanceof Double
				|| object instanceof BigDecimal) {
			return object.toString();
		} else if (object instanceof Timestamp) {
			return "&#39;" + CUtil.toTimestampString((Timestamp) object)
					+ "&#39;";
		} else if (object instanceof byte[]) {
			return "?";
		} else if (object instanceof Object[] && dot > 0
				&& "length#".equalsIgnoreCase(field.substring(dot + 1))) {
			return ((Object[]) object).length + "";
		} else if (object instanceof Object[]
				&& ((Object[]) object).length == 0) {
			return null;
		} else if (object instanceof Object[]) {
			return CUtil.toLiteral((Object[]) object);
		} else if (object instanceof List && dot > 0
				&& "size#".equalsIgnoreCase(field.substring(dot + 1))) {
			return ((List) object).size() + "";
		} else if (object instanceof List && ((List) object).size() == 0) {
			return null;
		} else if (object instanceof List) {
			return CUtil.toLiteral((List) object);
		} else if (dot > 0) {
			return entityValue(object, "#" + field.substring(dot + 1));
		} else {
			// Any other type, Boolean included, is wrapped in &#39; entities like text.
			return "&#39;" + object.toString() + "&#39;";
		}
	}

	public static boolean simple(String xText, String ep, String yText) {
		// Only x chooses the path: a left side that is empty or starts with a double quote, single
		// quote or & is compared as text, and anything else, the word null included, goes to
		// simpleNumber.
		if (xText.trim().length() > 0 && xText.trim().charAt(0) != '\"'
				&& xText.trim().charAt(0) != '\''
				&& xText.trim().charAt(0) != '&') {
			return simpleNumber(xText, ep, yText);
		}

		// Entities are decoded, so the quotes become part of the compared text: &#39;ab&#39; is
		// compared as 'ab'.
		String x = xText.replaceAll("&nbsp;", " ");
		x = x.replaceAll("&#34;", "\"");
		x = x.replaceAll("&#39;", "'");

		String y = yText.replaceAll("&nbsp;", " ");
		y = y.replaceAll("&#34;", "\"");
		y = y.replaceAll("&#39;", "'");

		boolean b = false;

		// The word null, in any case, counts as a null operand. == and the inclusive orderings
		// hold when both sides are null, != holds when exactly one is, and the strict orderings
		// need two non-null sides. Ordering uses String.compareTo on the quoted text.
		switch (ep.toLowerCase()) {
		case "==":
			if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(y)) {
				b = true;
			} else if (!"null".equalsIgnoreCase(x)
					&& !"null".equalsIgnoreCase(y)) {
				if (x.equals(y)) {

					b = true;
				}
			} else {
				b = false;
			}
			break;
		case "!=":
			if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(y)) {
				b = false;
			} else if (!"null".equalsIgnoreCase(x)
					&& !"null".equalsIgnoreCase(y)) {
				if (!x.equals(y)) {
					b = true;
				}
			} else {
				b = true;
			}
			break;
		case "<":
			if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(y)) {
				b = false;
			} else if (!"null".equalsIgnoreCase(x)
					&& !"null".equalsIgnoreCase(y)) {
				if (x.compareTo(y) < 0) {
					b = true;
				}
			} else {
				b = false;
			}
			break;
		case ">":
			if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(y)) {
				b = false;
			} else if (!"null".equalsIgnoreCase(x)
					&& !"null".equalsIgnoreCase(y)) {
				if (x.compareTo(y) > 0) {
					b = true;
				}
			} else {
				b = false;
			}
			break;
		case "<=":
			if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(y)) {
				b = true;
			} else if (!"null".equalsIgnoreCase(x)
					&& !"null".equalsIgnoreCase(y)) {
				if (x.compareTo(y) <= 0) {
					b = true;
				}
			} else {
				b = false;
			}
			break;
		case ">=":
			if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(y)) {
				b = true;
			} else if (!"null".equalsIgnoreCase(x)
					&& !"null".equalsIgnoreCase(y)) {
				if (x.compareTo(y) >= 0) {
					b = true;
				}
			} else {
				b = false;
			}
			break;
		case "in":
			String[] ins;
			// A list in parentheses loses its first and last characters before it is split on
			// commas, so ('A','B') gives 'A' and 'B'. After trimming, each item must equal x,
			// quotes included.
			if (y.startsWith("(")) {
				ins = y.substring(1, y.length() - 1).split(",");
			} else {
				ins = y.split(",");
			}
			for (String in : ins) {
				if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(in.trim())) {
					b = true;
					break;
				} else if (!"null".equalsIgnoreCase(x) && !"null".equalsIgnoreCase(in.trim())) {
					if (x.equals(in.trim())) {
						b = true;
						break;
					}
				} else {
					b = false;
				}
			}
			break;
		}

		log.debug("[ " + x + " " + ep + " " + y + " ] = " + b);

		return b;
	}

	public static boolean simpleNumber(String xText, String ep, String yText) {

		// Both sides are decoded and then pass through Expression.calculate and Integer.valueOf,
		// so each must resolve to an integer; the null rules are the same as in simple.
		String x = xText.replaceAll("&nbsp;", " ");
		x = x.replaceAll("&#34;", "\"");
		x = x.replaceAll("&#39;", "'");

		String y = yText.replaceAll("&nbsp;", " ");
		y = y.replaceAll("&#34;", "\"");
		y = y.replaceAll("&#39;", "'");

		boolean b = false;

		switch (ep.toLowerCase()) {
		case "==":
			if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(y)) {
				b = true;
			} else if (!"null".equalsIgnoreCase(x)
					&& !"null".equalsIgnoreCase(y)) {
				if (Integer.valueOf(Expression.calculate(x)).equals(
						Integer.valueOf(Expression.calculate(y)))) {

					b = true;
				}
			} else {
				b = false;
			}
			break;
		case "!=":
			if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(y)) {
				b = false;
			} else if (!"null".equalsIgnoreCase(x)
					&& !"null".equalsIgnoreCase(y)) {
				if (!Integer.valueOf(Expression.calculate(x)).equals(
						Integer.valueOf(Expression.calculate(y)))) {
					b = true;
				}
			} else {
				b = true;
			}
			break;
		case "<":
			if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(y)) {
				b = false;
			} else if (!"null".equalsIgnoreCase(x)
					&& !"null".equalsIgnoreCase(y)) {
				if (Integer.valueOf(Expression.calculate(x)).compareTo(
						Integer.valueOf(Expression.calculate(y))) < 0) {
					b = true;
				}
			} else {
				b = false;
			}
			break;
		case ">":
			if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(y)) {
				b = false;
			} else if (!"null".equalsIgnoreCase(x)
					&& !"null".equalsIgnoreCase(y)) {
				if (Integer.valueOf(Expression.calculate(x)).compareTo(
						Integer.valueOf(Expression.calculate(y))) > 0) {
					b = true;
				}
			} else {
				b = false;
			}
			break;
		case "<=":
			if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(y)) {
				b = true;
			} else if (!"null".equalsIgnoreCase(x)
					&& !"null".equalsIgnoreCase(y)) {

				if (Integer.valueOf(Expression.calculate(x)).compareTo(
						Integer.valueOf(Expression.calculate(y))) <= 0) {
					b = true;
				}
			} else {
				b = false;
			}
			break;
		case ">=":
			if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(y)) {
				b = true;
			} else if (!"null".equalsIgnoreCase(x)
					&& !"null".equalsIgnoreCase(y)) {
				if (Integer.valueOf(Expression.calculate(x)).compareTo(
						Integer.valueOf(Expression.calculate(y))) >= 0) {
					b = true;
				}
			} else {
				b = false;
			}
			break;
		case "in":
			String[] ins;
			if (y.startsWith("(")) {
				ins = y.substring(1, y.length() - 1).split(",");
			} else {
				ins = y.split(",");
			}
			// Each list item is trimmed and calculated on its own before it is compared with x,
			// and the loop stops at the first match.
			for (String in : ins) {
				if ("null".equalsIgnoreCase(x) && "null".equalsIgnoreCase(in.trim())) {
					b = true;
					break;
				} else if (!"null".equalsIgnoreCase(x)
						&& !"null".equalsIgnoreCase(in.trim())) {
					if (Integer.valueOf(Expression.calculate(x)).equals(
							Integer.valueOf(Expression.calculate(in.trim())))) {

						b = true;
						break;
					}
				} else {
					b = false;
				}
			}
			break;
		}

		log.debug("[ " + x + " " + ep + " " + y + " ] = " + b);

		return b;
	}
}
