/*
 * Paging accessors for limit, offset and count, plus a type, an entity name and an entity-list
 * setter.
 */
package nj.comm.sql;

public interface IntSelPage {

	public Integer getLimit();

	public void setLimit(Integer limit);

	public Integer getOffset();

	public void setOffset(Integer offset);

	public Integer getCount();

	public void setCount(Integer count);

	public Integer getType();

	public void setType(Integer type);

	public String getEntityName();

	public void setEntityList(Object obj);

}
