/*
 * Runs SQL on a connection taken from NjPool for each call, using static helpers that change rows,
 * read rows, or export them to CSV. Each method gets a connection, runs its statement, and then
 * either converts rows through Result or writes them to a file. It then closes result sets,
 * statements and the connection in a finally block and ignores close failures. The write methods
 * call rollback on failure and wrap the error in NjException, except that insert and updates log a
 * duplicate-key error, as judged by CUtil, and return 0. A record count is logged before each
 * successful return.
 */
package nj.comm.sql;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

import nj.comm.NjException;
import nj.comm.Util;

import org.apache.log4j.Logger;

/**
 * レポジトリ機能
 * 
 * 業務共通的なレポジトリ機能を集合し、業務共通的に使用します。
 * 
 */
public class Access {
  private static Logger log = Logger.getLogger(Access.class.getName());

  /**
   * レコードを新規登録
   * @param sql  sql insert
   * @param params  変数セット
   * @return 新規登録レコード数、0は新規なし
   */
  public static int insert(String sql, byte[]... params) throws Exception {
    int ret = 0;
    NjConn conn = null;
    PreparedStatement state = null;
    try {
      // Each call gets its own connection from the NjPool singleton and closes it in the finally
      // block below.
      conn = NjPool.getInstance().getNjConn();
      state = conn.createPreparedStatement(sql);
      // Each byte array is bound to placeholder i + 1 because JDBC parameters are 1-based. A null
      // params array binds nothing, so the SQL must then have no placeholders.
      for (int i = 0; params != null && i < params.length; i++) {
        state.setObject(i + 1, params[i]);
      }
      ret = state.executeUpdate();
    }
    catch (Exception e) {
      // A duplicate-key failure, as CUtil reads it from the message, is not thrown. After rollback
      // it is only logged and ret stays 0, so the caller gets 0 instead of an exception.
      if (CUtil.isDuplicateKey(e.getMessage())) {
        if (conn != null) conn.rollback();
        log.info(e.getMessage());
      }
      else {
        if (conn != null) conn.rollback();
        throw new NjException(e);
      }
    }
    finally {
      // The statement is closed before the connection, and close errors are swallowed so they
      // never replace the original exception or the return value.
      if (state != null) {
        try {
          state.close();
          state = null;
        }
        catch (Exception ignore) {
          state = null;
        }
      }
      if (conn != null) {
        try {
          conn.close();
          conn = null;
        }
        catch (Exception ignore) {
          conn = null;
        }
      }
    }
    
    log.info("\u3010\u65b0\u898f\u767b\u9332\u30ec\u30b3\u30fc\u30c9\u6570: " + ret + " \u3011");
    
    return ret;
  }

  /**
   * レコードを更新
   * @param sql  sql update
   * @param params  変数セット
   * @return 更新レコード数、0は更新なし
   */
  public static int update(String sql, byte[]... params) throws Exception {
    int ret = 0;
    NjConn conn = null;
    PreparedStatement state = null;
    try {
      conn = NjPool.getInstance().getNjConn();
      state = conn.createPreparedStatement(sql);
      for (int i = 0; params != null && i < params.length; i++) {
        state.setObject(i + 1, params[i]);
      }
      ret = state.executeUpdate();
    }
    catch (Exception e) {
      // Unlike insert, every failure, including a duplicate key, is rolled back and rethrown as
      // NjException.
      if (conn != null) conn.rollback();
      throw new NjException(e);
    }
    finally {
      if (state != null) {
        try {
          state.close();
          state = null;
        }
        catch (Exception ignore) {
          state = null;
        }
      }
      if (conn != null) {
        try {
          conn.close();
          conn = null;
        }
        catch (Exception ignore) {
          conn = null;
        }
      }
    }
    
    log.info("\u3010\u66f4\u65b0\u30ec\u30b3\u30fc\u30c9\u6570: " + ret + " \u3011");
    
    return ret;
  }
  
  /**
   * 複数のsqlでレコードを一度に更新
   * @param sqls  更新sql（一度に）
   * @param effects  各sqlの最小更新レコード数
   * @param paramsArray  各sqlの変数セット
   * @return 更新レコード数、0は更新なし
   */
  public static int updates(String[] sqls, Integer[] effects, byte[][]... paramsArray) throws Exception {
    int ret = 0;
    NjConn conn = null;
    PreparedStatement state = null;
    try {
      conn = NjPool.getInstance().getNjConn();
      
      // All statements run in array order on one connection, so sqls, effects and paramsArray are
      // matched by index i.
      for (int i = 0; i < sqls.length; i++) {
        String sql = sqls[i];
        
        state = conn.createPreparedStatement(sql);
        
        // The guard accepts a null or shorter paramsArray or a null entry, and such statements run
        // with no bound parameters. Index i selects the parameter set and j + 1 the placeholder.
        for (int j = 0; paramsArray != null && i < paramsArray.length && paramsArray[i] != null && j < paramsArray[i].length; j++) {
          state.setObject(j + 1, paramsArray[i][j]);
        }
       
        int rows = state.executeUpdate();
        // effects[i] is the minimum number of rows statement i must change. With effects {1, 0}
        // and 0 rows from the first statement, this throws, the catch below rolls back and
        // rethrows it wrapped (unless CUtil reads its message as a duplicate key), and later
        // statements never run.
        if (rows < effects[i]) {
          ret = 0;
          throw new NjException("下記のsqlの更新レコード数が0か指定数より小さいです！\n"
                +  sql);
        }
        // ret sums the rows of all statements, so 2 and 3 rows give 5.
        ret += rows;
        
        // Each statement is closed before the next is created, so the finally block only has to
        // close one left open by a failing iteration.
        state.close(); state = null;
      }
    }
    catch (Exception e) {
      if (CUtil.isDuplicateKey(e.getMessage())) {
        if (conn != null) conn.rollback();
        // A duplicate key in any statement discards the partial sum, so the caller gets 0.
        ret = 0;
        log.info(e.getMessage());
      }
      else {
        if (conn != null) conn.rollback();
        throw new NjException(e);
      }
    }
    finally {
      if (state != null) {
        try {
          state.close();
          state = null;
        }
        catch (Exception ignore) {
          state = null;
        }
      }
      if (conn != null) {
        try {
          conn.close();
          conn = null;
        }
        catch (Exception ignore) {
          conn = null;
        }
      }
    }
    
    log.info("\u3010\u66f4\u65b0\u30ec\u30b3\u30fc\u30c9\u6570: " + ret + " \u3011");
    
    return ret;
  }
  
  /**
   * レコードを検索（1件）
   * @param sql  sql select
   * @return Object　（検索結果、該当なしはnull）
   */
  public static Object selectSingle(String sql, String entityName) throws Exception {
    Object ret = null;
    NjConn conn = null;
    Statement state = null;
    ResultSet rs = null;
    try {
      conn = NjPool.getInstance().getNjConn();
      state = conn.createStatement();
      rs = state.executeQuery(sql);
      ResultSetMetaData md = rs.getMetaData();
      // Only the first row is converted and further rows are ignored. An empty result leaves ret
      // null, which the log reports as 0.
      if (rs.next()) {
        ret = Result.toEntity(entityName, md, rs);
      }
    }
    catch (Exception e) {
      throw new NjException(e);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        }
        catch (Exception ignore) {
          rs = null;
        }
      }
      if (state != null) {
        try {
          state.close();
          state = null;
        }
        catch (Exception ignore) {
          state = null;
        }
      }
      if (conn != null) {
        try {
          conn.close();
          conn = null;
        }
        catch (Exception ignore) {
          conn = null;
        }
      }
    }
    
    log.info("\u3010\u9078\u629e\u3057\u305f\u30ec\u30b3\u30fc\u30c9\u6570: " + (ret == null ? 0 : 1) + " \u3011");
    
    return  ret;
  }

  /**
   * レコードを検索
   * @param sql  sql select
   * @return Object　（entityName配列又はhashmap配列）
   */
  public static Object selectMultiple(String sql, String entityName) throws Exception {
    Object ret = null;
    NjConn conn = null;
    Statement state = null;
    ResultSet rs = null;
    try {
      conn = NjPool.getInstance().getNjConn();
      state = conn.createStatement();
      rs = state.executeQuery(sql);
      ResultSetMetaData md = rs.getMetaData();
      ret = Result.toEntities(entityName, md, rs);
    }
    catch (Exception e) {
      throw new NjException(e);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        }
        catch (Exception ignore) {
          rs = null;
        }
      }
      if (state != null) {
        try {
          state.close();
          state = null;
        }
        catch (Exception ignore) {
          state = null;
        }
      }
      if (conn != null) {
        try {
          conn.close();
          conn = null;
        }
        catch (Exception ignore) {
          conn = null;
        }
      }
    }
    
    // The cast assumes Result.toEntities returns an ArrayList, and a null result is logged as 0.
    log.info("\u3010\u9078\u629e\u3057\u305f\u30ec\u30b3\u30fc\u30c9\u6570: " + (ret == null ? 0 : ((ArrayList)ret).size()) + " \u3011");
    
    return  ret;
  }
  
  /**
   * レコードを検索（ページ）
   * @param sql  sql select
   * @param selPage  ページ条件、結果はここに設定
   */
  public static void selectPage(String sql, IntSelPage selPage) throws Exception {
    NjConn conn = null;
    Statement state = null;
    ResultSet rs = null, rs2 = null;
    try {
      conn = NjPool.getInstance().getNjConn();
      state = conn.createStatement();

      // 件数リコード
      rs = state.executeQuery(CUtil.toCountSql(sql));
      // The count query built by CUtil returns the total in column 1. If it returns no row, the
      // page's count and entity list are left unchanged.
      if (rs.next()) {
        selPage.setCount(rs.getInt(1));

        if (selPage.getCount() > 0) {
          // 現在のページ（上下に）調味
          if (selPage.getOffset() >= selPage.getCount()) {
            // An offset at or past the total, for example offset 40 with 35 rows, is replaced by
            // the value CUtil.toEndPage computes from count, limit and offset, so the page query
            // doesn't start past the data.
            selPage.setOffset(
                CUtil.toEndPage(selPage.getCount(), selPage.getLimit(), selPage.getOffset())
            );
          }
          
          // 指定ページ
          rs2 = state.executeQuery(CUtil.toPageSql(sql, selPage.getLimit(), selPage.getOffset()));
          // Under JDBC rules, running the page query on the same Statement closes rs, so closing
          // rs again in the finally block does nothing.
          ResultSetMetaData md = rs2.getMetaData();
          selPage.setEntityList(Result.toEntities(selPage.getEntityName(), md, rs2));
        }
        else {
          // A total of zero clears any list left on selPage by an earlier call.
          selPage.setEntityList(null);
        }
      }
    }
    catch (Exception e) {
      throw new NjException(e);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        }
        catch (Exception ignore) {
          rs = null;
        }
      }
      if (rs2 != null) {
        try {
          rs2.close();
          rs2 = null;
        }
        catch (Exception ignore) {
          rs2 = null;
        }
      }
      if (state != null) {
        try {
          state.close();
          state = null;
        }
        catch (Exception ignore) {
          state = null;
        }
      }
      if (conn != null) {
        try {
          conn.close();
          conn = null;
        }
        catch (Exception ignore) {
          conn = null;
        }
      }
    }
    
    // Logs the total from the count query, not the number of rows on the current page.
    log.info("\u3010\u9078\u629e\u3057\u305f\u30ec\u30b3\u30fc\u30c9\u6570: " + selPage.getCount() + " \u3011");
  }
  
  /**
   * 検索したデータをcsv出力
   * @param sql 検索SQL
   * @param path 出力CSVファイルパス
   * @param charset 文字コード
   * @param head ヘッダ(タイトル) 通常ヘッダを付与しない場合はそのまま空指定
   * @return 書き込んだレコード数
   * @throws Exception
   */
  public static Integer writeCsvFile(String sql, String path, String charset
      , String head) throws Exception {
    Integer ret = 0;
    NjConn conn = null;
    Statement state = null;
    ResultSet rs = null;
    OutputStreamWriter outFile = null;
    try {
      conn = NjPool.getInstance().getNjConn();
      state = conn.createStatement();
      rs = state.executeQuery(sql);
      // The query runs before the output file is opened, so a failing query leaves any existing
      // file at path untouched. Once opened, the file is truncated and rewritten in the given
      // charset.
      ResultSetMetaData md = rs.getMetaData();
      
      //出力ファイルオープン
      outFile = new OutputStreamWriter(new FileOutputStream(path), charset);
      //ヘッダ(タイトル行)出力
      if(!Util.isEmpty(head)) {
        // The optional title line is written as it is, with no quoting, above the column header.
        outFile.write(head + "\n");
      }
      String line = "";
      
      //カラム名ヘッダ行
      for (int i = 0; i < md.getColumnCount(); i++) {
          // The header of column labels is always written, even when the query returns no rows,
          // and each label is wrapped in double quotes.
          if (i == 0)
              line = "\"" + md.getColumnLabel(i + 1) + "\"";
          else
              line += ",\"" + md.getColumnLabel(i + 1) + "\"";
      }
      outFile.write(line + "\n");
      //データ行
      while (rs.next()) {
        line = "";
        for (int i = 0; i < md.getColumnCount(); i++) {
          // SQL NULL is written bare, so it stays distinct from a quoted string, and a quote inside
          // a value is doubled. Example: a row (1, null) gives "1",NULL.
          if (i == 0)
            line = (rs.getString(i + 1) == null ? "NULL" : "\"" + rs.getString(i + 1).replace("\"", "\"\"") + "\"");
          else
            line += (rs.getString(i + 1) == null ? ",NULL" : ",\"" + rs.getString(i + 1).replace("\"", "\"\"") + "\"");
        }
        outFile.write(line + "\n");
        // ret counts data rows only, so the title and column header lines are not included.
        ret++;
      }     
    }
    catch (Exception e) {
      throw new NjException(e);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        }
        catch (Exception ignore) {
          rs = null;
        }
      }
      if (state != null) {
        try {
          state.close();
          state = null;
        }
        catch (Exception ignore) {
          state = null;
        }
      }
      if (conn != null) {
        try {
          conn.close();
          conn = null;
        }
        catch (Exception ignore) {
          conn = null;
        }
      }
      // The writer is closed last, after the connection, and closing it flushes the buffered lines
      // to the file.
      if (outFile != null ) {
    	  try {
    		  outFile.close();
    		  outFile = null;
     	  }
    	  catch (Exception ignore) {
    		  outFile = null;
    	  }
      }
    }
    
    log.info("\u3010\u9078\u629e\u3057\u305f\u30ec\u30b3\u30fc\u30c9\u6570: " + ret + " \u3011");
    
    return  ret;
  }
}
