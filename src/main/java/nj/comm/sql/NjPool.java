package nj.comm.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import nj.comm.NjCipher;
import nj.comm.NjException;
import nj.comm.Property;

import org.apache.log4j.Logger;

/**
 * Connection Pool class
 */
public class NjPool {

	private static Logger log = Logger.getLogger(NjPool.class.getName());
	/**
	 * dbUrl
	 */
	private String url;

	/**
	 * dbUser
	 */
	private String user;

	/**
	 * dbPass
	 */
	private String pass;

	/**
	 * dbKey
	 */
	private String key;

	/**
	 * minNum
	 */
	private int minNum;

	/**
	 * maxNum
	 */
	private int maxNum;

	/**
	 * timeout
	 */
	private int timeout;

	/**
	 * instance
	 */
	private static NjPool instance;

	/**
	 * free Connection pool
	 */
	private static ArrayList<Connection> freeConns;

	/**
	 * busy Connection pool
	 */
	private static ArrayList<Connection> useConns;

	private NjPool() {

	}

	/**
	 * instance 獲得
	 */
	public static synchronized NjPool getInstance() {

		if (instance == null) {

			// Kept only once init succeeds, so a failed start is tried again on the next call.
			NjPool pool = new NjPool();
			pool.init();
			instance = pool;
		}

		return instance;
	}

	/**
	 * free Connection
	 */
	public ArrayList<Connection> getFreeConns() {
		return freeConns;
	}

	/**
	 * busy Connection
	 */
	public ArrayList<Connection> getUseConns() {
		return useConns;
	}

	/**
	 * init pool setting
	 */
	public void init() {

		try {
			
			url = Property.get("db_url");
			user = Property.get("db_user");
			pass = Property.get("db_pass");
			key = Property.get("db_key");
			// db_pass holds an encrypted value, which is decrypted with db_key before it is used.
			pass = NjCipher.decrypt(key,NjCipher.asBytes(pass));
			minNum = Property.getInteger("db_min_num");
			maxNum = Property.getInteger("db_max_num");
			timeout = Property.getInteger("db_timeout");

			// Loads the driver class so DriverManager can find it. The property key must keep the
			// spelling db_jdbc_dirver.
			Class.forName(Property.get("db_jdbc_dirver"));

			freeConns = new ArrayList<Connection>();
			useConns = new ArrayList<Connection>();

			// minNum connections are opened eagerly. Others up to maxNum are opened on demand in
			// getNjConn.
			for (int i = 0; i < minNum; i++) {
				freeConns.add(DriverManager.getConnection(url, user, pass));
			}

		} catch (Exception e) {
			throw new IllegalStateException(new NjException(e));
		}

	}

	/**
	 * プールから接続を取得して返却する
	 */
	public synchronized NjConn getNjConn() throws Exception {

		// 空き接続がある場合
		if (freeConns.size() > 0) {

			Connection conn = freeConns.get(0);
			freeConns.remove(conn);
			useConns.add(conn);
			log.debug("【接続プール状況 free:" + freeConns.size() + " busy:"
					+ useConns.size() + "】");

			return new NjConn(this, conn, timeout);
			
		// 最大接続数に達していない場合、新規接続を作成する
		} else if (useConns.size() < maxNum) {

			Class.forName(Property.get("db_jdbc_dirver"));

			// Only busy connections count against maxNum. This branch runs only with an empty free
			// list, so busy equals all open connections.
			Connection conn = DriverManager
					.getConnection(url, user, pass);
			useConns.add(conn);
			log.debug("【接続プール状況 free:" + freeConns.size() + " busy:"
					+ useConns.size() + "】");

			return new NjConn(this, conn, timeout);
		}

		// 設定時間まで空き接続を待つ
		for (int i = 0; i <= timeout; i++) {

			// Polls once a second. wait releases the pool lock meanwhile, so NjConn.close() and
			// dispose() can change the lists and a connection can come back.
			// The loop runs timeout + 1 times, so 30 waits about 31 seconds before throwing.
			wait(1000);

			if (freeConns.size() > 0) {

				Connection conn = freeConns.get(0);
				freeConns.remove(conn);
				useConns.add(conn);
				log.debug("【接続プール状況 free:" + freeConns.size() + " busy:"
						+ useConns.size() + "】");

				return new NjConn(this, conn, timeout);
			}
		}

		log.debug("【接続プール状況 free:" + freeConns.size() + " busy:"
				+ useConns.size() + "】");

		throw new NjException("接続プールから接続の取得は失敗しました！");

	}

	/*
	 * Connection pool 破棄
	 */
	public static synchronized void destroy() {

		// Each rollback and close has its own catch, so one failing connection does not stop the
		// rest from being closed.
		while (freeConns.size() > 0) {

			Connection conn = freeConns.get(0);
			freeConns.remove(conn);

			try {
				log.debug("未利用の接続をロールバックします。");

				conn.rollback();

			} catch (SQLException e) {
				log.info("【致命エラー：Exception】", e);
			}

			try {
				conn.close();
			} catch (SQLException e) {
				log.info("【致命エラー：Exception】", e);
			}

			conn = null;
		}

		// busy
		while (useConns.size() > 0) {

			Connection conn = useConns.get(0);
			useConns.remove(conn);

			try {
				log.debug("利用中の接続をロールバックします。");

				conn.rollback();

			} catch (SQLException e) {
				log.info("【致命エラー：Exception】", e);
			}

			try {
				conn.close();
			} catch (SQLException e) {
				log.info("【致命エラー：Exception】", e);
			}

			conn = null;
		}
		
		log.debug("【接続プール状況 free:" + freeConns.size() + " busy:"
				+ useConns.size() + "】");
	}

}
