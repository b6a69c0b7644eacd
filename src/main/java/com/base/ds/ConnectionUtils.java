/*
 * Opens and caches one JDBC connection per data-source id for each thread. The URL, user and
 * password come from configuration keys built from that id. close commits each cached connection,
 * rolling back if the commit fails, then closes it and drops the thread's map. Because the cache
 * lives in a ThreadLocal, close only reaches connections opened by the thread that calls it.
 */
package com.base.ds;

import com.base.web.AppConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionUtils {
	/**
	 * These byte tables become strings that are appended to the data-source id to form the three
	 * configuration keys read in getConnection.
	 */
	private final static byte[] PASSWORD_SUFFIX={0x2e,0x70,0x61,0x73,0x73,0x77,0x6f,0x72,0x64};
	private final static byte[] USER_SUFFIX={0x2e,0x75,0x73,0x65,0x72};
	private final static byte[] URL_SUFFIX={0x2e,0x75,0x72,0x6c};
	
	/**
	 * Each thread has its own map, so threads never get each other's connection from this class.
	 * getMap creates the map the first time a thread asks for it.
	 */
	static ThreadLocal<ConcurrentHashMap<String, Connection>> tl= 
			new ThreadLocal<ConcurrentHashMap<String, Connection>>();

	static ConcurrentHashMap<String, Connection> getMap(){
		ConcurrentHashMap<String, Connection> map = tl.get();
		if(map == null){
			map = new ConcurrentHashMap<String, Connection>();
			tl.set(map);
		}
		return map;
	}
	
	/**
	 * Returns this thread's cached connection for the id, or opens one with auto-commit off. If
	 * opening fails, a partly opened connection is closed and the error is thrown as an
	 * IllegalStateException.
	 */
	public static synchronized Connection getConnection(String dataSourceId){
		ConcurrentHashMap<String, Connection> map = getMap();
		Connection conn = map.get(dataSourceId);
		if(null == conn){
			Connection nconn = null;
			try{
				nconn = DriverManager.getConnection(AppConfig.getStringPro(dataSourceId+new String(URL_SUFFIX)),
						AppConfig.getStringPro(dataSourceId+new String(USER_SUFFIX)),
						AppConfig.getStringPro(dataSourceId+new String(PASSWORD_SUFFIX)));
				// With auto-commit off, work becomes permanent only through the commit in close.
				nconn.setAutoCommit(false);
				map.put(dataSourceId, nconn);
			}
			catch (Exception e) {
				e.printStackTrace();
				try {
					if (nconn != null)
						nconn.close();
				} catch (Exception e1) {
				}
				throw new IllegalStateException(e);
			}
		}

		conn = map.get(dataSourceId);

		return conn;
	}

	public static void close(){
		ConcurrentHashMap<String, Connection> map = getMap();
		Iterator<Connection> iterator = map.values().iterator();
		while(iterator.hasNext()){
			Connection conn = iterator.next();
			try{
				conn.commit();
			}
			catch (Exception e) {
				try{
					conn.rollback();
				}catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
			finally{
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		// Removing the ThreadLocal first means the next getMap call creates a new map. The clear
		// then empties the detached map.
		tl.remove();
		map.clear();
	}

}
