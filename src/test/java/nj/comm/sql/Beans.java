/*
 * Test beans standing in for an application's classes. Item's properties have the same names and
 * Java types as the nj_item columns DbTest creates, so "SELECT *" rows fill it. Form implements
 * IntTransact and IntSelPage, so Transact can store itself in it and paging calls can write the
 * count, the corrected offset and the rows back. callAs runs a static nj.comm method as if inside
 * another web app, with class loaders of its own.
 */
package nj.comm.sql;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;

import nj.comm.Property;

import org.apache.log4j.Logger;

/**
 * アプリケーション側のBean（エンティティとフォーム）
 */
public class Beans {

	public static class Item {
		private Integer id;
		private Long big;
		private BigDecimal price;
		private Timestamp created;
		private byte[] data;
		private String name;
		private Integer[] tags;
		private Double rate;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public Long getBig() { return big; }
		public void setBig(Long big) { this.big = big; }
		public BigDecimal getPrice() { return price; }
		public void setPrice(BigDecimal price) { this.price = price; }
		public Timestamp getCreated() { return created; }
		public void setCreated(Timestamp created) { this.created = created; }
		public byte[] getData() { return data; }
		public void setData(byte[] data) { this.data = data; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Integer[] getTags() { return tags; }
		public void setTags(Integer[] tags) { this.tags = tags; }
		public Double getRate() { return rate; }
		public void setRate(Double rate) { this.rate = rate; }
	}

	/**
	 * リクエストのフォーム：Transactを持ち、ページ条件と結果を受け取る
	 */
	public static class Form implements IntTransact, IntSelPage {
		private Transact transact;
		/**
		 * limit 2 makes each page in DbTest hold at most two rows; offset starts at the first row.
		 */
		private Integer limit = 2, offset = 0, count, type;
		/**
		 * Kept as Object: after selectPage it holds a List of Item, or null when no row matched.
		 */
		private Object entityList;
		private Item item;
		private List<?> codes;

		public Transact getTransact() { return transact; }
		public void setTransact(Transact transact) { this.transact = transact; }
		public Integer getLimit() { return limit; }
		public void setLimit(Integer limit) { this.limit = limit; }
		public Integer getOffset() { return offset; }
		public void setOffset(Integer offset) { this.offset = offset; }
		public Integer getCount() { return count; }
		public void setCount(Integer count) { this.count = count; }
		public Integer getType() { return type; }
		public void setType(Integer type) { this.type = type; }
		/**
		 * Names Item as the class built for each paged row.
		 */
		public String getEntityName() { return Item.class.getName(); }
		public void setEntityList(Object obj) { this.entityList = obj; }
		public Object getEntityList() { return entityList; }
		public Item getItem() { return item; }
		public void setItem(Item item) { this.item = item; }
		public List<?> getCodes() { return codes; }
		public void setCodes(List<?> codes) { this.codes = codes; }
	}

	/**
	 * 別のアプリとして呼ぶ：<app>/WEB-INF/classes に設定（nullは無し）を置き、nj.comm を新しいクラスローダーで読み込んで
	 * 静的メソッドを実行する
	 */
	public static Object callAs(String app, String props, String className, String method, Object... args) throws Throwable {
		// Lays out <temp>/<app>/WEB-INF/classes. A null props writes no file, while "" writes an
		// empty one, the case DbTest's emptyapp uses.
		File classes = new File(Files.createTempDirectory("njapp").toFile(), app + "/WEB-INF/classes");
		classes.mkdirs();
		if (props != null) {
			Files.write(new File(classes, app + ".properties").toPath(), props.getBytes("UTF-8"));
		}
		// The parent of the system loader cannot see the test class path, so nj.comm is loaded
		// anew with static state separate from the test's own copy.
		ClassLoader platform = ClassLoader.getSystemClassLoader().getParent();
		// Sees only the code location of nj.comm and log4j's jar.
		ClassLoader lib = new URLClassLoader(new URL[] {Property.class.getProtectionDomain().getCodeSource().getLocation(),
				Logger.class.getProtectionDomain().getCodeSource().getLocation()}, platform);
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// Resource lookups through the context class loader now find only this app's classes
		// directory and its properties file.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {classes.toURI().toURL()}, platform));
		try {
			// Takes the first public method with a matching name and argument count; getMethods
			// gives no fixed order among overloads of the same count.
			for (Method m : lib.loadClass(className).getMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(method);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so the caller catches the method's own exception,
			// such as IllegalStateException.
			throw e.getCause();
		} finally {
			// Restores the previous context loader even when the call throws.
			Thread.currentThread().setContextClassLoader(old);
		}
	}
}
