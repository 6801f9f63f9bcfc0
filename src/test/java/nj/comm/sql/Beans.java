package nj.comm.sql;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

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
	}

	/**
	 * リクエストのフォーム：Transactを持ち、ページ条件と結果を受け取る
	 */
	public static class Form implements IntTransact, IntSelPage {
		private Transact transact;
		private Integer limit = 2, offset = 0, count, type;
		private Object entityList;
		private Item item;
		private List<String> codes;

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
		public String getEntityName() { return Item.class.getName(); }
		public void setEntityList(Object obj) { this.entityList = obj; }
		public Object getEntityList() { return entityList; }
		public Item getItem() { return item; }
		public void setItem(Item item) { this.item = item; }
		public List<String> getCodes() { return codes; }
		public void setCodes(List<String> codes) { this.codes = codes; }
	}
}
