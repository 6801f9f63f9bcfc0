/*
 * Creates a table from the "create" statement in example.xml, inserts one Member per command-line
 * argument through a single Transact, commits, then loads one page with selectPage and prints the
 * total count and each row's id and name. Example itself serves as the page form.
 * Transact.getInstance takes it, and selectPage writes the count and the rows back through its
 * IntSelPage setters. The first page starts with limit 10 and offset 0. The transaction is closed
 * and the pool destroyed at the end.
 */
import java.util.List;

import nj.comm.sql.Access;
import nj.comm.sql.IntSelPage;
import nj.comm.sql.IntTransact;
import nj.comm.sql.NjPool;
import nj.comm.sql.Parser;
import nj.comm.sql.Transact;

/**
 * nj.comm を使うアプリケーションの例：名前を登録して、1ページ目を表示する
 */
public class Example implements IntTransact, IntSelPage {

	/**
	 * エンティティ
	 */
	public static class Member {
		private Integer id;
		private String name;
		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	private Transact transact;
	/**
	 * With limit 10 and offset 0, the page read in main holds at most the first 10 rows; count and
	 * type stay null until a setter fills them.
	 */
	private Integer limit = 10, offset = 0, count, type;
	private List<?> entityList;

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
	public String getEntityName() { return Member.class.getName(); }
	/**
	 * The cast assumes a List. When a query finds no rows, selectPage leaves the list null (DbTest
	 * checks this), so the loop in main relies on rows existing.
	 */
	public void setEntityList(Object obj) { this.entityList = (List<?>) obj; }

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: bash example/run.sh NAME...");
			return;
		}
		// getSql with a null bean yields plain SQL, and Access runs it on its own, so the table
		// exists before the transaction inserts into it.
		Access.update(Parser.getSql("example.xml", "create", null));

		Example form = new Example();
		Transact t = Transact.getInstance(form);
		for (String name : args) {
			Member m = new Member();
			m.setName(name);
			// getPreSql keeps #name# placeholders, and the same bean is passed to insert so its
			// values are bound there.
			t.insert(Parser.getPreSql("example.xml", "insert", m), m);
		}
		// Commit before reading back, so the page query and count see the inserted rows.
		t.commit();

		// The third argument is null because the list statement needs no bean for its
		// placeholders.
		t.selectPage(Parser.getPreSql("example.xml", "list", null), form, null);
		System.out.println("count: " + form.getCount());
		for (Object o : form.entityList) {
			Member m = (Member) o;
			System.out.println(m.getId() + " " + m.getName());
		}
		t.close();
		NjPool.destroy();
	}
}
