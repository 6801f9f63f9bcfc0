/*
 * Runs SQL with #name# placeholders on one pooled NjConn held per IntTransact. Each statement
 * method fetches a connection if none is held and converts the SQL with CUtil.toPreparedSql. It
 * then binds values read from the entity by entityObject in placeholder order, executes, and
 * closes its statement and result sets in finally. On failure, write methods roll back the whole
 * connection and rethrow as NjException, except that insert and updates roll back only to a
 * savepoint on a duplicate key; queries map rows through Result. Committing, rolling back and
 * closing are left to the caller.
 */
package nj.comm.sql;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nj.comm.NjException;

import org.apache.log4j.Logger;

public class Transact {
	private static Logger log = Logger.getLogger(Transact.class.getName());
	
	/**
	 * Null until getInstance or the first statement fetches one from NjPool, and null again after
	 * close.
	 */
	private NjConn conn;
	
	private Transact() throws Exception {
	}
	
	/**
	 * Synchronized on the class so two threads with the same holder cannot both create a Transact.
	 * An existing one is returned, given a fresh connection if close had cleared it.
	 */
	public static synchronized Transact getInstance(IntTransact it) throws Exception {
		if(it.getTransact() != null) {
			if(it.getTransact().conn == null)
				it.getTransact().conn = NjPool.getInstance().getNjConn();
log.info("【接続のハッシュ値："+it.getTransact().conn.hashCode()+"】");
			return it.getTransact();
		}
		Transact t = new Transact();
		t.conn = NjPool.getInstance().getNjConn();
		it.setTransact(t);
log.info("【接続のハッシュ値："+t.conn.hashCode()+"】");
		return t;
	}
	
	public void commit() throws Exception {
		conn.commit();
	}
	
	public void rollback() throws Exception {
		conn.rollback();
	}
	
	public void close() throws Exception {
		conn.close();
		conn = null;
	}
	
	public int insert(String sql, Object entity) throws Exception {
		int ret = 0;
		PreparedStatement preState = null;
		String preSql = CUtil.toPreparedSql(sql);
		Savepoint savepoint = null;
		try{
			if(conn == null) conn = NjPool.getInstance().getNjConn();
			preState = conn.createPreparedStatement(preSql);
			binds(preState, preSql, sql, entity);
			// The savepoint is taken after binding, right before execution, so rolling back to it
			// undoes only this insert.
			savepoint = conn.setSavepoint();
			ret = preState.executeUpdate();
		}catch(Exception e){
			// A duplicate key, recognised from the message text, is rolled back to the savepoint
			// and swallowed, so the call returns 0 and earlier uncommitted work stays. Other
			// failures roll back all uncommitted work on the connection and rethrow.
			if(!CUtil.isDuplicateKey(e.getMessage())){
				if(conn != null) conn.rollback();
				throw new NjException(e);
			}else{
				conn.rollback(savepoint);
				log.info(e.getMessage());
			}
		}finally{
			// Close failures are swallowed so they cannot replace the return value or the
			// exception already thrown.
			if (preState != null){
				try {
					preState.close();
					preState = null;
				} catch (Exception e) {
					preState = null;
				}
			}
		}
log.info("【新規登録レコード数: "+ ret +" 】");
		return ret;
	}
	
	/**
	 * Unlike insert there is no savepoint: any failure, a duplicate key included, rolls back all
	 * uncommitted work and is rethrown.
	 */
	public int update(String sql, Object entity) throws Exception {
		int ret = 0;
		PreparedStatement preState = null;
		String preSql = CUtil.toPreparedSql(sql);
		try{
			if(conn == null) conn = NjPool.getInstance().getNjConn();
			preState = conn.createPreparedStatement(preSql);
			binds(preState, preSql, sql, entity);
			ret = preState.executeUpdate();
		}catch(Exception e){
			if(conn != null) conn.rollback();
			throw new NjException(e);
		}finally{
			if (preState != null) {
				try {
					preState.close();
					preState = null;
				} catch (Exception e) {
					preState = null;
				}
			}
		}		
log.info("【更新レコード数: "+ ret +" 】");
		return ret;
	}
	
	/**
	 * Runs sqls[i] bound from entities[i] in order, requires at least effects[i] changed rows, and
	 * returns the total; effects and entities need at least sqls.length elements. If effects is
	 * {1, 1} and the second statement changes 0 rows, NjException is thrown into the catch below.
	 */
	public int updates(String[] sqls, Integer[] effects, Object[] entities) throws Exception {
		int ret = 0;
		PreparedStatement preState = null;
		Savepoint savepoint = null;
		try{
			if(conn == null) conn = NjPool.getInstance().getNjConn();
			// One savepoint covers the whole batch, so a duplicate key undoes every statement run
			// by this call.
			savepoint = conn.setSavepoint();
			for(int i=0; i<sqls.length; i++){
				String sql = sqls[i];
				String preSql = CUtil.toPreparedSql(sql);
				preState = conn.createPreparedStatement(preSql);
				binds(preState, preSql, sql, entities[i]);
				int updated = preState.executeUpdate();
				if(updated < effects[i]){
					ret = 0;
					throw new NjException("下記のsqlの更新レコード数が0か指定数より小さいです！\n"+preState.toString());
				}else
					ret+=updated;
				preState.close();
				preState = null;
			}
		}catch(Exception e){
			// A duplicate key in any statement rolls back the whole batch to the savepoint and
			// returns 0 instead of throwing; earlier uncommitted work stays.
			if(!CUtil.isDuplicateKey(e.getMessage())){
				if(conn != null) conn.rollback();
				throw new NjException(e);
			}else{
				conn.rollback(savepoint);
				ret = 0;
				log.info(e.getMessage());
			}
		}finally{
			if (preState != null) {
				try {
					preState.close();
					preState = null;
				} catch (Exception e) {
					preState = null;
				}
			}
		}		
log.info("【更新レコード数: "+ ret +" 】");
		return ret;
	}

	/**
	 * Only the first row is mapped; further rows are ignored and null is returned when there is
	 * none. Failures are wrapped, but unlike in the write methods nothing is rolled back.
	 */
	public Object selectSingle(String sql, String entityName, Object entity)
			throws Exception {
		Object ret = null;
		PreparedStatement preState = null;
		ResultSet rs = null;
		String preSql = CUtil.toPreparedSql(sql);
		try{
			if(conn == null) conn = NjPool.getInstance().getNjConn();
			preState = conn.createPreparedStatement(preSql);
			binds(preState, preSql, sql, entity);
			rs = preState.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			if (rs.next()) {
				ret = Result.toEntity(entityName, md, rs);
			}
		}catch(Exception e){
			throw new NjException(e);
		}finally{
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception e) {
					rs = null;
				}
			}
			if (preState != null) {
				try {
					preState.close();
					preState = null;
				} catch (Exception e) {
					preState = null;
				}
			}
		}
log.info("【選択したレコード数: "+ ((ret==null) ? 0 : 1) +" 】");
		return ret;
	}

	public Object selectMultiple(String sql, String entityName, Object entity)
			throws Exception {
		Object ret = null;
		PreparedStatement preState = null;
		ResultSet rs = null;
		String preSql = CUtil.toPreparedSql(sql);
		try{
			if(conn == null) conn = NjPool.getInstance().getNjConn();
			preState = conn.createPreparedStatement(preSql);
			binds(preState, preSql, sql, entity);
			rs = preState.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			ret = Result.toEntities(entityName, md, rs);
		}catch(Exception e){
			throw new NjException(e);
		}finally{
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception e) {
					rs = null;
				}
			}
			if (preState != null) {
				try {
					preState.close();
					preState = null;
				} catch (Exception e) {
					preState = null;
				}
			}
		}
log.info("【選択したレコード数: "+ ((ret==null) ? 0 : ((ArrayList)ret).size()) +" 】");
		return ret;
	}
	
	/**
	 * Runs two queries bound from the same entity: a count built by CUtil.toCountSql, then, if the
	 * count is positive, the page built by CUtil.toPageSql from the limit and offset. Results go
	 * into selPage as the count, a possibly adjusted offset, and the entity list, which is null
	 * when the count is 0.
	 */
	public void selectPage(String sql, IntSelPage selPage, Object entity)
			throws Exception {
		PreparedStatement preState = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		try{
			if(conn == null) conn = NjPool.getInstance().getNjConn();
			String countSql = CUtil.toCountSql(sql);
			String preSql = CUtil.toPreparedSql(countSql);
			preState = conn.createPreparedStatement(preSql);
			binds(preState, preSql, countSql, entity);
			rs = preState.executeQuery();
			if (rs.next()) {
				selPage.setCount(rs.getInt(1));
				if(selPage.getCount() > 0){
					// 最終ページ指定
					if(selPage.getOffset() >= selPage.getCount()){
						// The offset from CUtil.toEndPage is stored back in selPage, so the caller
						// sees which page was actually returned.
						selPage.setOffset(CUtil.toEndPage(selPage.getCount(), selPage.getLimit(), selPage.getOffset()));
					}
					String pageSql = CUtil.toPageSql(sql, selPage.getLimit(), selPage.getOffset());
					preSql = CUtil.toPreparedSql(pageSql);
					preState.close();
					preState = null;
					preState = conn.createPreparedStatement(preSql);
					binds(preState, preSql, pageSql, entity);
					rs2 = preState.executeQuery();
					ResultSetMetaData md = rs2.getMetaData();
					selPage.setEntityList(Result.toEntities(selPage.getEntityName(), md, rs2));
				}else
					selPage.setEntityList(null);
			}
		}catch(Exception e){
			throw new NjException(e);
		}finally{
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception e) {
					rs = null;
				}
			}
			if (rs2 != null) {
				try {
					rs2.close();
					rs2 = null;
				} catch (Exception e) {
					rs2 = null;
				}
			}
			if (preState != null) {
				try {
					preState.close();
					preState = null;
				} catch (Exception e) {
					preState = null;
				}
			}
		}
log.info("【選択したレコード数: "+ selPage.getCount() +" 】");
	}

	private void binds(PreparedStatement preState, String preSql, String sql
			, Object entity) throws Exception {
		// Tokens are found in the original SQL: # followed by one or more characters that are
		// neither # nor whitespace, then #. The n-th token binds parameter n, so for where id=#id#
		// and name=#name#, #id# binds 1 and #name# binds 2.
		Pattern p = Pattern.compile("#[^#\\s]+#");
		Matcher m = p.matcher(sql);
		for(int start=0, index=1; m.find(start); start = m.end(), index++){
			String field = sql.substring(m.start(), m.end());
			Object object = entityObject(entity, field);
			// Arrays and lists are bound as a single value made by CUtil.toLiteral, not as one
			// parameter per element.
			if(object instanceof Object[]){
				preState.setObject(index, CUtil.toLiteral((Object[])object));
				log.info(field+" : ["+CUtil.toLiteral((Object[])object)+"]");
			}else if(object instanceof List){
				preState.setObject(index, CUtil.toLiteral((List)object));
				log.info(field+" : ["+CUtil.toLiteral((List)object)+"]");
			}else{
				preState.setObject(index, object);
				log.info(field+" : ["+ (object==null ? "null" : object.toString()) +"]");
			}
		}
log.info("【binded SQL文出力:】");
log.info("\n"+preState.toString());
	}
	
	/**
	 * Resolves a token against the entity. A null entity gives null, and an array or list gives
	 * its length or size for a .length# or .size# suffix and null when empty. A scalar, array or
	 * list is otherwise returned as it is, whatever the token says, so a plain String entity binds
	 * to every placeholder. Other objects are read through a getter, following dots recursively.
	 */
	public static Object entityObject(Object entity, String field) throws Exception {
		int dot = field.indexOf(".");
		if(entity == null) return null;
		if(entity instanceof Object[] && dot > 0
				&& "length#".equalsIgnoreCase(field.substring(dot+1))){
			return ((Object[])entity).length;
		}
		if(entity instanceof Object[] && ((Object[])entity).length == 0) return null;
		if(entity instanceof List && dot > 0
				&& "size#".equalsIgnoreCase(field.substring(dot+1))) return ((List)entity).size();
		if(entity instanceof List && ((List)entity).size() == 0) return null;
		if(entity instanceof String || entity instanceof Integer || entity instanceof Long
				|| entity instanceof Float || entity instanceof Double || entity instanceof BigDecimal 
				|| entity instanceof Timestamp || entity instanceof byte[] || entity instanceof Object[]
				|| entity instanceof List) return entity;
		
		// The property name lies between the leading # and either the first dot or the trailing #,
		// so #id# gives id.
		String f = field.substring(1,(dot > 0) ? dot : field.length()-1);
		f = CUtil.toJavaName(f);
		Method method = entity.getClass().getMethod("get"+f);
		Object object = method.invoke(entity);
		if(object == null) return null;
		if(object instanceof Object[] && dot > 0
				&& "length#".equalsIgnoreCase(field.substring(dot+1))) return ((Object[])object).length;
		if(object instanceof Object[] && ((Object[])object).length == 0) return null;
		if(object instanceof List && dot > 0
				&& "size#".equalsIgnoreCase(field.substring(dot+1))) return ((List)object).size();
		if(object instanceof List && ((List)object).size() == 0) return null;
		if(object instanceof String || object instanceof Integer || object instanceof Long
				|| object instanceof Float || object instanceof Double || object instanceof BigDecimal
				|| object instanceof Timestamp || object instanceof byte[] || object instanceof Object[]
				|| object instanceof List) return object;
		// The rest of the path gets a new leading #. For #order.items.size#, the order getter is
		// called, then the call with #items.size# reads items and, if it is a list, returns its
		// size.
		if(dot > 0)
			return entityObject(object,"#"+field.substring(dot+1));
		else
			return object;
	}
}
