package nj.comm.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Savepoint;
import java.sql.Statement;

import nj.comm.NjException;

import org.apache.log4j.Logger;

/**
 * Connection class
 */
public class NjConn {

	private static Logger log = Logger.getLogger(NjConn.class.getName());
	
	/**
	 * 接続プール
	 */
	private NjPool njPool;

	/**
	 * 接続
	 */
	private Connection connection;

	
	/**
	 * Statement
	 */
	private Statement state;
	
	/**
	 * PreparedStatement
	 */
	private PreparedStatement preState;
	
	/**
	 * タイムアウト監視スレッド
	 */
	private Thread thread;

	/**
	 * プール設定タイムアウト時間
	 */
	private int timeout;

	/**
	 * Connectionを生成する、DBとの接続を確立する
	 * 
	 * @param njPool
	 *            接続プール
	 * @param connection
	 *            Connection
	 * @param timeout
	 *            タイムアウト時間（秒）
	 */
	public NjConn(NjPool njPool, Connection connection, int timeout)
			throws Exception {
		this.njPool = njPool;
		this.connection = connection;
		// Auto-commit is off, so work persists only through commit() or close(); dispose() and the
		// timer roll back anything uncommitted.
		this.connection.setAutoCommit(false);
		this.timeout = timeout;
		startTimer();
	}
	
	/**
	 * Statementを生成する
	 */
	public Statement createStatement() throws Exception {
		this.state = this.connection.createStatement();
		return this.state;
	}
	

	/**
	 * PreparedStatementを生成する
	 */
	public PreparedStatement createPreparedStatement(String sql) throws Exception {
		this.preState = this.connection.prepareStatement(sql);
		return this.preState;
	}
	
	/**
	 * プール設定タイムアウト時間 開始
	 */
	public void startTimer() {
		
		thread = new Thread() {
			@Override
			public void run() {
				try {
					// timeout is in seconds, so 30 sleeps 30000 ms. An interrupt ends the thread
					// through the empty catch without disposing.
					sleep(timeout * 1000);
					log.error("接続タイムアウトしました。");
					// Reached only if close() or dispose() did not interrupt the sleep first; the
					// connection is then rolled back and closed instead of returned to the free
					// list.
					dispose();
				} catch (Exception e) {
				}
			}
		};
		
		thread.start();
	}

	/**
	 * 接続を閉じる
	 * 
	 */
	public synchronized void close() throws Exception {
		// Committing first means the next borrower from the free list starts with no pending work.
		connection.commit();
		
		if (state != null) {
			state.close();
			state = null;
		}
		
		if (preState != null) {
			preState.close();
			preState = null;
		}
		
		// After this move getNjConn may hand the same Connection to another caller, so this
		// wrapper drops its reference. The lists change under the pool's lock, as in getNjConn,
		// and close and dispose hold this wrapper's lock, so the timer cannot dispose it meanwhile.
		synchronized (njPool) {
			njPool.getUseConns().remove(connection);
			njPool.getFreeConns().add(connection);
		}
		
		connection = null;
		
		if(thread!=null&&!thread.isInterrupted())
			thread.interrupt();
		
		thread = null;
		
		log.info("接続をコミットしてから、プールに戻しました。");
	}

	/*
	 * Connectionを破棄する
	 */
	public synchronized void dispose() {

		try {
			if (connection != null) {
				try {
					connection.rollback();

					log.error("【ロールバックしました。】");
				} catch (Exception e) {
					new NjException(e);
				}

				// The connection is taken off the busy list but not added to the free list, so it
				// leaves the pool and frees a slot under maxNum, even when the rollback failed.
				synchronized (njPool) {
					njPool.getUseConns().remove(connection);
				}
				connection.close();
				connection = null;
			}
			
			if (state != null) {
				state.close();
				state = null;
			}	
			
			if (preState != null) {
				preState.close();
				preState = null;
			}
			
			if(thread!=null&&!thread.isInterrupted())
				thread.interrupt();
			
			thread = null;
		} catch (Exception e) {
			new NjException(e);
		}
	}
	
	/*
	 * Connectionをコミットする
	 */
	public void commit() throws Exception {
		connection.commit();
		log.info("【コミットしました。】");
	}

	/*
	 * Connectionをロールバックする
	 */
	public void rollback() throws Exception {
		connection.rollback();
		log.error("【ロールバックしました。】");
	}

	/*
	 * セーブポイントを設定する
	 */
	public Savepoint setSavepoint() throws Exception {
		return connection.setSavepoint();
	}

	/*
	 * セーブポイントまでロールバックする
	 */
	public void rollback(Savepoint savepoint) throws Exception {
		connection.rollback(savepoint);
		log.error("【セーブポイントまでロールバックしました。】");
	}
		
}
