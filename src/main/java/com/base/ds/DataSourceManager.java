/*
 * Pools WrapConnection objects and binds one to each thread id while that thread uses it.
 * getConnection returns the thread's bound connection. If none is bound, it pops idle ones until
 * one passes validate, and if none does, it opens a new raw connection from configuration. commit
 * or rollback unbinds the connection, closes its statements, stamps its time and pushes it back
 * onto the idle stack. The caller stack recorded at each checkout is kept per thread and reported
 * by getCallers. A thread must call commit or rollback itself, since every lookup uses the current
 * thread id.
 */
package com.base.ds;

import com.base.dt.DTDriver;
import com.base.log.Logging;
import com.base.utils.CallerUtils;
import com.base.utils.ParaMap;
import com.base.web.AppConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description
 * 连接管理器，按线程id将连接对象绑定到当前线程上面
 * 
 */
public class DataSourceManager {
	/**
	 * These byte tables become strings through the platform default charset and are used as log
	 * text, map keys and configuration keys. Some contain non-ASCII bytes, so that charset affects
	 * how their text reads.
	 */
	private final static byte[] CALL_PATH_MAP_SIZE_KEY={0x63,0x61,0x6c,0x6c,0x50,0x61,0x74,0x68,0x4d,0x61,0x70,0x20,0x73,0x69,0x7a,0x65};
	private final static byte[] IDLE_KEY={0x69,0x64,0x6c,0x65};
	private final static byte[] ACTIVE_KEY={0x61,0x63,0x74,0x69,0x76,0x65};
	private final static byte[] IDLE_SEPARATOR={0x20,0x20,0x69,0x64,0x6c,0x65,0x3a};
	private final static byte[] POOL_STATE_MESSAGE={0x63,0x6f,0x6e,0x6e,0x65,0x63,0x74,0x69,0x6f,0x6e,0x20,0x70,0x6f,0x6f,0x6c,0x20,0x2d,0x2d,0x20,0x61,0x63,0x74,0x69,0x76,0x65,0x3a};
	private final static byte[] ROLLBACK_MESSAGE={114, 111, 108, 108, 98, 97, 99, 107, -27, -83, -104, -27, -123, -91, -26, -107,
			-80, -26, -115, -82, -27, -70, -109, -24, -65, -98, -26, -114, -91, -26, -79, -96, 62, 62, 116, 104, 114,
			101, 97, 100, 32, 105, 100, 58};
	private final static byte[] COMMIT_MESSAGE={99, 111, 109, 109, 105, 116, -27, -83, -104, -27, -123, -91, -26, -107, -80, -26,
			-115, -82, -27, -70, -109, -24, -65, -98, -26, -114, -91, -26, -79, -96, 62, 62, 116, 104, 114, 101, 97,
			100, 32, 105, 100, 58};
	private final static byte[] CHECKOUT_MESSAGE={-24, -65, -98, -26, -114, -91, 62, 62, 104, 97, 115, 104, 99, 111, 100, 101, 58};
	private final static byte[] AUTOCOMMIT_SEPARATOR={0x20,0x61,0x75,0x74,0x6f,0x63,0x6f,0x6d,0x6d,0x69,0x74,0x3a};
	private final static byte[] NEW_CONNECTION_MESSAGE={103, 101, 116, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110, -27, -69, -70, -25,
			-85, -117, -26, -107, -80, -26, -115, -82, -27, -70, -109, -24, -65, -98, -26, -114, -91, 62, 62, 116, 104,
			114, 101, 97, 100, 32, 105, 100, 58};
	private final static byte[] PASSWORD_KEY={0x70,0x61,0x73,0x73,0x77,0x6f,0x72,0x64};
	private final static byte[] USER_KEY={0x75,0x73,0x65,0x72};
	private final static byte[] URL_KEY={0x75,0x72,0x6c};
	private final static byte[] HASHCODE_SEPARATOR={0x20,0x68,0x61,0x73,0x68,0x63,0x6f,0x64,0x65,0x3a};
	private final static byte[] REUSE_MESSAGE_PREFIX={-28, -69, -114, -26, -107, -80, -26, -115, -82, -27, -70, -109, -24, -65, -98,
			-26, -114, -91, -26, -79, -96, -24, -114, -73, -27, -113, -106, -24, -65, -98, -26, -114, -91, 62, 62, 116,
			104, 114, 101, 97, 100, 32, 105, 100, 58};
	private final static byte[] LOGGER_NAME={0x42,0x61,0x73,0x65,0x44,0x61,0x6f};
	private static Logging log = Logging.getLogging(new String(LOGGER_NAME));

	/**
	 * Maps a thread id to the connection that thread has checked out. An entry stays until commit,
	 * rollback or closeAllConnection.
	 */
	private static Hashtable<Long, WrapConnection> activeConnections = new Hashtable<Long, WrapConnection>();
	private static ConcurrentHashMap<Long, String> callStacks = new ConcurrentHashMap<Long, String>();
	/**
	 * Works as a stack, so the connection returned most recently is the first one reused.
	 */
	private static Stack<WrapConnection> idleConnections = new Stack<WrapConnection>();

	/**
	 * This method is synchronized, so only one thread at a time can pop the idle stack or open a
	 * connection. The call stack is recorded on every call, including when the thread already
	 * holds a connection.
	 */
	public static synchronized Connection getConnection() {
		WrapConnection conn = null;
		long tid = Thread.currentThread().getId();
		conn = activeConnections.get(tid);

		callStacks.put(tid, CallerUtils.getCallStack());
		try{
			if (conn == null) {
				// 寻求idle的conn
				while (!idleConnections.empty()) {
					conn = idleConnections.pop();
					if (conn.validate()) {
						log.debug(new String(REUSE_MESSAGE_PREFIX)+tid+new String(HASHCODE_SEPARATOR)+conn.hashCode());
						activeConnections.put(tid, conn);
						// Auto-commit is set through realSetAutoCommit because
						// WrapConnection.setAutoCommit only logs.
						conn.realSetAutoCommit(false);

						return conn;
					}
					else {
						conn.realClose();
						idleConnections.remove(conn);

						conn = null;
					}
				}

				// This runs when the idle stack was empty or held only connections that failed
				// validate.
				Connection rawConnection =  DriverManager.getConnection(
					AppConfig.getStringPro(new String(URL_KEY)),
					AppConfig.getStringPro(new String(USER_KEY)),
					AppConfig.getStringPro(new String(PASSWORD_KEY)));
				conn = new WrapConnection(rawConnection);
				conn.realSetAutoCommit(false);

				// Stamping the time here gives validate a starting point for measuring idle time
				// once the connection is pooled.
				conn.setLastTime(System.currentTimeMillis());

				activeConnections.put(tid, conn);

				log.debug(new String(NEW_CONNECTION_MESSAGE)+tid+new String(HASHCODE_SEPARATOR)+conn.hashCode()+new String(AUTOCOMMIT_SEPARATOR)+rawConnection.getAutoCommit());
			}

			// Only a connection the thread already held, or a newly opened one, reaches this log.
			// A reused idle connection returned earlier.
			log.debug(new String(CHECKOUT_MESSAGE)+conn.hashCode()+new String(AUTOCOMMIT_SEPARATOR)+conn.getAutoCommit());
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}

		return conn;
	}

	/**
	 * Unbinds the thread's connection before committing, so the thread gets a new checkout even if
	 * the commit fails. On a SQLException the connection is rolled back and the original exception
	 * is rethrown. In every case the connection goes back to the idle stack.
	 */
	public static void commit() throws Exception {
		WrapConnection conn = null;
		long tid = Thread.currentThread().getId();
		conn = activeConnections.get(tid);

		activeConnections.remove(tid);
		callStacks.remove(tid);

		// If this thread holds no connection, commit does nothing and throws nothing.
		if(null == conn){
			return;
		}
		try {
			conn.commit();

			log.debug(new String(COMMIT_MESSAGE) +tid+new String(HASHCODE_SEPARATOR)+conn.hashCode()+new String(AUTOCOMMIT_SEPARATOR)+conn.getAutoCommit());
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				log.error(e1.getMessage());
				log.error(e.getMessage());
			}
			throw e;
		}
		finally {
			conn.clearStatement();
			conn.setLastTime(System.currentTimeMillis());
			idleConnections.push(conn);
		}
	}

	/**
	 * Rolls back the local connection first, then calls DTDriver.rollback, even when the local
	 * rollback fails. A failure in either step is only printed, and the connection is still
	 * returned to the idle stack.
	 */
	public static void rollback() {
		WrapConnection conn = null;
		long tid = Thread.currentThread().getId();
		conn = activeConnections.get(tid);

		// The connection is unbound before the rollback, as in commit, so a failed rollback cannot
		// leave the thread bound to it.
		activeConnections.remove(tid);
		callStacks.remove(tid);

		if(null == conn){
			return;
		}

		try {
			try {
				conn.rollback();

				log.debug(new String(ROLLBACK_MESSAGE) +tid+new String(HASHCODE_SEPARATOR)+conn.hashCode()+new String(AUTOCOMMIT_SEPARATOR)+conn.getAutoCommit());
			} finally {
				DTDriver.rollback();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			conn.clearStatement();
			conn.setLastTime(System.currentTimeMillis());
			idleConnections.push(conn);
		}
	}
	
	/**
	 * 关闭所有连接
	 * 
	 */
	public static void closeAllConnection(){
		// This closes the active connections of every thread, not only the current one. A thread
		// still using one of them would then be holding a closed connection.
		Enumeration<WrapConnection> active = activeConnections.elements();
		while(active.hasMoreElements()){
			WrapConnection conn = active.nextElement();
			conn.clearStatement();
			conn.realClose();
		}
		activeConnections.clear();
		
		while(!idleConnections.isEmpty()){
			WrapConnection conn = idleConnections.pop();
			conn.clearStatement();
			conn.realClose();
		}
		idleConnections.clear();
		
		callStacks.clear();
	}

	public static int numberActive() {
		return activeConnections.size();
	}

	public static int numberIdle() {
		return idleConnections.size();
	}

	/**
	 * Nothing is logged while the pool is empty and no connection is checked out.
	 */
	public static void printState() {
		final int active = numberActive();
		final int idle = numberIdle();

		if (active > 0 || idle > 0) {
			log.debug(new String(POOL_STATE_MESSAGE)+active+new String(IDLE_SEPARATOR)+idle);
		}
	}
	
	/**
	 * Returns the active and idle counts and the size of the call-stack map. It also adds one
	 * entry per active thread id, mapping that id to the caller stack recorded at its checkout, so
	 * the map mixes String and Long keys.
	 */
	public static ParaMap getCallers() {
		final ParaMap params=new ParaMap();

		final int active = numberActive();
		final int idle = numberIdle();

		params.put(new String(ACTIVE_KEY),active);
		params.put(new String(IDLE_KEY),idle);
		params.put(new String(CALL_PATH_MAP_SIZE_KEY),callStacks.size());

		final Enumeration<Long> active_connections=activeConnections.keys();
		while(active_connections.hasMoreElements()){
			final Long key=active_connections.nextElement();
			final String callStack=callStacks.get(key);
			params.put(key, callStack);
		}
		return params;
	}
}
