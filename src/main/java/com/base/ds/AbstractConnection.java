/*
 * Gives concrete connection classes a base that fills in the newer JDBC Connection methods with
 * fixed results. Each method here either does nothing or returns null, false or 0, so a subclass
 * only has to supply the core connection methods.
 */
package com.base.ds;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A subclass that needs real behaviour for any of these methods must override it, because none of
 * them reaches a database.
 */
public abstract class AbstractConnection implements Connection {
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		
		// unwrap returns null for every interface, and isWrapperFor returns false, so callers
		// cannot reach an underlying driver connection through these methods.
		return null;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		
		return false;
	}

	@Override
	public Clob createClob() throws SQLException {
		
		return null;
	}

	@Override
	public Blob createBlob() throws SQLException {
		
		return null;
	}

	@Override
	public NClob createNClob() throws SQLException {
		
		return null;
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		
		return null;
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		
		// isValid returns false for any timeout, so code that checks a connection through isValid
		// sees it as unusable. WrapConnection.validate runs its own check instead.
		return false;
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {

		
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		
		
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		
		return null;
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		
		return null;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		
		return null;
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		
		return null;
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		
		
	}

	@Override
	public String getSchema() throws SQLException {
		
		return null;
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		
		
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		
		
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		
		// A value of 0 is returned whether or not setNetworkTimeout was called, because that
		// setter stores nothing.
		return 0;
	}
}
