/*
 * Turns rows of a JDBC result set into Java objects. For a fixed set of type names toEntity
 * returns the first column as that type; for any other name it creates the class reflectively and
 * calls, column by column, a setter named "set" plus the column label run through toProterty, with
 * the parameter type picked from the column's SQL type. toEntity reads only the current row, so
 * toEntities moves the cursor and collects one object per row, reusing the same metadata.
 */
package nj.comm.sql;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Result {
	private static Logger log = Logger.getLogger(Result.class.getName());

	public static Object toEntity(String entityName, ResultSetMetaData md, ResultSet rs) throws Exception {
		// Scalar and array targets read only column 1, and any further columns are ignored.
		if("java.lang.String".equals(entityName)){
			return rs.getString(1);
		}else if("java.lang.Integer".equals(entityName)){
			// getString is checked first because getInt, getLong, getFloat and getDouble return 0
			// for SQL NULL, so without it NULL would come back as zero.
			if(rs.getString(1)==null)return null;
			return rs.getInt(1);
		}else if("java.lang.Long".equals(entityName)){
			if(rs.getString(1)==null)return null;
			return rs.getLong(1);
		}else if("java.lang.Float".equals(entityName)){
			if(rs.getString(1)==null)return null;
			return rs.getFloat(1);
		}else if("java.lang.Double".equals(entityName)){
			if(rs.getString(1)==null)return null;
			return rs.getDouble(1);
		}else if("java.math.BigDecimal".equals(entityName)){
			return rs.getBigDecimal(1);
		}else if("java.sql.Timestamp".equals(entityName)){
			return rs.getTimestamp(1);
		}else if("byte[]".equals(entityName)){
			return rs.getBytes(1);
		}else if("java.lang.String[]".equals(entityName)){
			if(rs.getArray(1)==null)return null;
			return (String[])rs.getArray(1).getArray();
		}else if("java.lang.Integer[]".equals(entityName)){
			if(rs.getArray(1)==null)return null;
			return (Integer[])rs.getArray(1).getArray();
		}
		
		// Any other name must be a class with a public no-argument constructor and a public setter
		// for each column, and a missing setter raises NoSuchMethodException.
		Class<?> clazz = Class.forName(entityName);
		Object object = clazz.newInstance();
		for(int i=0; i<md.getColumnCount(); i++){
			Method method = null;
if(rs.getRow()==1){
	log.debug("[type] = "+md.getColumnType(i+1));
	log.debug("[method] = set"+toProterty(md.getColumnLabel(i+1)));
}
			if (Types.INTEGER == md.getColumnType(i+1) || Types.SMALLINT == md.getColumnType(i+1)){
				method = clazz.getMethod("set"+toProterty(md.getColumnLabel(i+1)), Integer.class);
				// NULL is passed as the one element of an Object[] so that invoke receives a
				// single null argument rather than a null argument array.
				if(rs.getString(i+1)==null)method.invoke(object, new Object[]{null});
				else method.invoke(object, rs.getInt(i+1));
			}else if (Types.BIGINT == md.getColumnType(i+1)){
				try{
					method = clazz.getMethod("set"+toProterty(md.getColumnLabel(i+1)), Long.class);
				}catch(Exception e){
					// A missing setter is tolerated only for a column whose converted label is
					// rowno in any case, such as ROWNO, and that column is skipped; any other
					// missing setter rethrows.
					if("rowno".equalsIgnoreCase(toProterty(md.getColumnLabel(i+1))))continue;
					throw e;
				}
				if(rs.getString(i+1)==null)method.invoke(object, new Object[]{null});
				else method.invoke(object, rs.getLong(i+1));
			}else if (Types.REAL == md.getColumnType(i+1) || Types.FLOAT == md.getColumnType(i+1)){
				method = clazz.getMethod("set"+toProterty(md.getColumnLabel(i+1)), Float.class);
				if(rs.getString(i+1)==null)method.invoke(object, new Object[]{null});
				else method.invoke(object, rs.getFloat(i+1));
			}else if (Types.DOUBLE == md.getColumnType(i+1) || 101 == md.getColumnType(i+1)){
				// 101: vendor-specific binary double type
				method = clazz.getMethod("set"+toProterty(md.getColumnLabel(i+1)), Double.class);
				if(rs.getString(i+1)==null)method.invoke(object, new Object[]{null});
				else method.invoke(object, rs.getDouble(i+1));
			}else if (Types.NUMERIC == md.getColumnType(i+1) || Types.DECIMAL == md.getColumnType(i+1)){
				try{
					method = clazz.getMethod("set"+toProterty(md.getColumnLabel(i+1)), BigDecimal.class);
				}catch(Exception e){
					if("rowno".equalsIgnoreCase(toProterty(md.getColumnLabel(i+1))))continue;
					throw e;
				}
				method.invoke(object, rs.getBigDecimal(i+1));
			}else if (Types.TIMESTAMP == md.getColumnType(i+1)){
				method = clazz.getMethod("set"+toProterty(md.getColumnLabel(i+1)), Timestamp.class);
				method.invoke(object, rs.getTimestamp(i+1));
			}else if (Types.BINARY == md.getColumnType(i+1) || Types.BLOB == md.getColumnType(i+1) || Types.LONGVARBINARY == md.getColumnType(i+1)){
				method = clazz.getMethod("set"+toProterty(md.getColumnLabel(i+1)), byte[].class);
				method.invoke(object, new Object[]{rs.getBytes(i+1)});
			}else if (Types.ARRAY == md.getColumnType(i+1)){
				// For a NULL array column no setter is called, so the property keeps whatever the
				// constructor set.
				if(rs.getArray(i+1)!=null){
				// An INTEGER base type maps to an Integer[] setter and any other base type to
				// String[]. The array is wrapped in Object[] because invoke would otherwise spread
				// its elements as separate arguments.
				if(Types.INTEGER == rs.getArray(i+1).getBaseType()){
					method = clazz.getMethod("set"+toProterty(md.getColumnLabel(i+1))
							, Integer[].class);
					method.invoke(object, new Object[]{(Integer[])rs.getArray(i+1).getArray()});
				}else{
					method = clazz.getMethod("set"+toProterty(md.getColumnLabel(i+1))
							, String[].class);
					method.invoke(object, new Object[]{(String[])rs.getArray(i+1).getArray()});
				}
				}
			}else{
				method = clazz.getMethod("set"+toProterty(md.getColumnLabel(i+1)), String.class);
				method.invoke(object, rs.getString(i+1));
			}
		}
		return object;
	}
	
	/**
	 * Returns null, not an empty list, when the result set has no rows.
	 */
	public static ArrayList<Object> toEntities(String entityName, ResultSetMetaData md, ResultSet rs) throws Exception {
		ArrayList<Object> list = null;
		while(rs.next()){
			Object o = Result.toEntity(entityName, md, rs);
			if(list == null) list = new ArrayList<Object>();
			list.add(o);
		}
		return list;
	}
	
	/**
	 * Builds the setter suffix by upper-casing the first character and dropping each underscore
	 * that has a following character, upper-casing that character. So user_id gives UserId,
	 * USER_ID gives USERID, and a_ gives A_.
	 */
	public static String toProterty(String f){
		StringBuilder ret = new StringBuilder();
		for (int i=0; i<f.length(); i++){
			char c = f.charAt(i);
			if (c == '_' && i<f.length()-1){
				ret.append(Character.toUpperCase(f.charAt(++i)));
			}else if(i == 0){
				ret.append(Character.toUpperCase(f.charAt(i)));
			}else
				ret.append(c);
		}
		return ret.toString();
	}

}
