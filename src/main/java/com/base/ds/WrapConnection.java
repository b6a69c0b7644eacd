/*
 * Wraps a raw JDBC connection so the pool can reuse it. close and setAutoCommit only log, while
 * realClose and realSetAutoCommit act on the underlying connection. Each statement created is
 * counted and kept, so clearStatement can close them all when the connection goes back to the
 * pool. validate rejects a connection that is closed, has counted 200 statements, has been idle
 * too long, or does not answer a query. The remaining methods pass straight through to the wrapped
 * connection.
 */
package com.base.ds;

import com.base.dt.DTClient;
import com.base.web.AppConfig;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class WrapConnection extends AbstractConnection {
	/**
	 * These byte tables become strings for the validation query, the idle-timeout configuration
	 * key and log text.
	 */
	private final static byte[] VALIDATE_SQL={0x73,0x65,0x6c,0x65,0x63,0x74,0x20,0x6e,0x6f,0x77,0x28,0x29};
	private final static byte[] IDLE_TIMEOUT_KEY={0x6c,0x61,0x73,0x74,0x54,0x69,0x6d,0x65};
	private final static byte[] CLOSE_LOG_PREFIX={0x72,0x65,0x61,0x6c,0x43,0x6c,0x6f,0x73,0x65,0x20,0x63,0x6f,0x6e,0x6e,0x65,0x63,0x74,0x69,0x6f,0x6e,0x28,0x6d,0x73,0x29,0x3a};
	private final static byte[] AUTOCOMMIT_LOG_PREFIX={0x74,0x72,0x79,0x20,0x74,0x6f,0x20,0x73,0x65,0x74,0x41,0x75,0x74,0x6f,0x43,0x6f,0x6d,0x6d,0x69,0x74,0x3e,0x3e,0x3e};
	private final static byte[] PREPARE_ERROR_SUFFIX={0x20,0x70,0x72,0x65,0x70,0x61,0x72,0x65,0x53,0x74,0x61,0x74,0x65,0x6d,0x65,0x6e,0x74,0x20,0x65,0x72,0x72,0x6f,0x72,0x21};
	private final static byte[] TRY_CLOSE_PREFIX={0x74,0x72,0x79,0x20,0x74,0x6f,0x20,0x63,0x6c,0x6f,0x73,0x65,0x20};
	private final static Logger LOGGER=Logger.getLogger(WrapConnection.class);
	private Connection connection;
	/**
	 * Increased by each create, prepare or prepareCall, including the query validate runs itself,
	 * and reset only by clearStatement. validate rejects the connection once it reaches 200.
	 */
	private int statementCount = 0;
	/**
	 * These lists keep every statement until clearStatement closes them, so they grow with each
	 * statement made while the connection is checked out.
	 */
	private Vector<Statement> statements = new Vector<Statement>();
	private Vector<PreparedStatement> preparedStatements = new Vector<PreparedStatement>();
	private Vector<CallableStatement> callableStatements = new Vector<CallableStatement>();
	/**
	 * Set by DataSourceManager when a connection is created and each time it is returned. If it
	 * stays 0, validate's idle check sees a very large gap and rejects the connection.
	 */
	private long lastTime;

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public WrapConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public void clearWarnings() throws SQLException {
		connection.clearWarnings();
	}

	/**
	 * Only logs and leaves the underlying connection open, so the pool can hand it out again. Only
	 * realClose closes it.
	 */
	@Override
	public void close() throws SQLException {
		LOGGER.info(new String(TRY_CLOSE_PREFIX) + connection);
	}

	public Connection realConnection() {
		return connection;
	}

	@Override
	public void commit() throws SQLException {
		connection.commit();
	}

	@Override
	public Statement createStatement() throws SQLException {
		// The count rises before the driver call, so a create that fails still counts toward the
		// limit of 200.
		statementCount++;

		Statement statement = connection.createStatement();
		statements.add(statement);

		return statement;
	}

	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws SQLException {
		statementCount++;

		Statement statement = connection.createStatement(resultSetType,
				resultSetConcurrency);
		statements.add(statement);

		return statement;
	}

	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		statementCount++;

		Statement statement = connection.createStatement(resultSetType,
				resultSetConcurrency, resultSetHoldability);
		statements.add(statement);

		return statement;
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return connection.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return connection.getCatalog();
	}

	@Override
	public int getHoldability() throws SQLException {
		return connection.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return connection.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return connection.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return connection.getWarnings();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return connection.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return connection.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		statementCount++;

		CallableStatement callable = connection.prepareCall(sql);
		callableStatements.add(callable);
		return callable;
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		statementCount++;

		CallableStatement callable = connection.prepareCall(sql, resultSetType,
				resultSetConcurrency);
		callableStatements.add(callable);
		return callable;
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		statementCount++;

		CallableStatement callable = connection.prepareCall(sql, resultSetType,
				resultSetConcurrency, resultSetHoldability);
		callableStatements.add(callable);
		return callable;
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		statementCount++;
		PreparedStatement preparedStatement = null;

		try{
			// The SQL goes to DTClient.validIUAction before it is prepared. If either step throws
			// a SQLException, the hash code is logged, the error is rethrown and no statement is
			// recorded. Only this overload logs here.
			DTClient.validIUAction(sql);

			preparedStatement = connection.prepareStatement(sql);
		}
		catch (SQLException e) {
			LOGGER.info(this.hashCode() + new String(PREPARE_ERROR_SUFFIX));

			throw e;
		}

		preparedStatements.add(preparedStatement);
		return preparedStatement;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		statementCount++;

		// Same check as the one-argument overload, but a failure propagates without the extra log
		// line.
		DTClient.validIUAction(sql);

		PreparedStatement preparedStatement = connection.prepareStatement(sql,
				autoGeneratedKeys);
		preparedStatements.add(preparedStatement);
		return preparedStatement;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		statementCount++;

		DTClient.validIUAction(sql);

		PreparedStatement preparedStatement = connection.prepareStatement(sql,
				columnIndexes);
		preparedStatements.add(preparedStatement);
		return preparedStatement;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		statementCount++;

		DTClient.validIUAction(sql);

		PreparedStatement preparedStatement = connection.prepareStatement(sql,
				columnNames);
		preparedStatements.add(preparedStatement);
		return preparedStatement;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		statementCount++;

		DTClient.validIUAction(sql);

		PreparedStatement preparedStatement = connection.prepareStatement(sql,
				resultSetType, resultSetConcurrency);
		preparedStatements.add(preparedStatement);
		return preparedStatement;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		statementCount++;

		DTClient.validIUAction(sql);

		PreparedStatement preparedStatement = connection.prepareStatement(sql,
				resultSetType, resultSetConcurrency, resultSetHoldability);
		preparedStatements.add(preparedStatement);
		return preparedStatement;
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		connection.releaseSavepoint(savepoint);
	}

	@Override
	public void rollback() throws SQLException {
		connection.rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		connection.rollback(savepoint);
	}

	/**
	 * The requested value is ignored and only logged, so application code cannot switch
	 * auto-commit on. The pool keeps it off through realSetAutoCommit, and transactions end only
	 * through DataSourceManager's commit or rollback.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		LOGGER.debug(new String(AUTOCOMMIT_LOG_PREFIX) + autoCommit);
	}

	/**
	 * Skips the driver call when the connection is already closed.
	 */
	public void realSetAutoCommit(boolean autoCommit) throws SQLException {
		if (!connection.isClosed()) {
			connection.setAutoCommit(autoCommit);
		}
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		connection.setCatalog(catalog);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		connection.setHoldability(holdability);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		connection.setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {

		return connection.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {

		return connection.setSavepoint(name);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		connection.setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		connection.setTypeMap(map);
	}

	/**
	 * Logs the milliseconds since lastTime. The second close in finally also runs when isClosed
	 * itself throws.
	 */
	public void realClose() {
		try {
			LOGGER.info(new String(CLOSE_LOG_PREFIX) + (System.currentTimeMillis() - lastTime));

			if (!connection.isClosed())
				connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally{
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the cheap checks first and the database query last. Any exception makes the result
	 * false, which leads DataSourceManager to close the connection.
	 */
	public boolean validate() {
		try {
			if (isClosed() || statementCount >= 200) {
				return false;
			}
			// The configured value is in minutes. For example, a value of 30 gives 60000 × 30 =
			// 1,800,000 ms, so a connection idle for 30 minutes or more is rejected.
			if ((System.currentTimeMillis() - lastTime) >= 60000
					* AppConfig.getIntPro(new String(IDLE_TIMEOUT_KEY))) {
				return false;
			}

			// check that the connection still answers a query
			final String sql = new String(VALIDATE_SQL);
			// The query goes through this class's own prepareStatement, so it passes the DTClient
			// check, is tracked and adds one to statementCount.
			final PreparedStatement statement = prepareStatement(sql);

			final ResultSet resultSet = statement.executeQuery();
			boolean available = resultSet.next();
			resultSet.close();
			statement.close();
			if (!available) {
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}
	}

	/**
	 * Closes the statements, then the prepared statements, then the callable statements, and
	 * clears all three lists and the count. If any close throws, the loop stops there and the
	 * lists and count stay as they are.
	 */
	public void clearStatement() {
		try {
			for (int i = 0; i < statements.size(); i++) {
				statements.get(i).close();
			}

			for (int i = 0; i < preparedStatements.size(); i++) {
				preparedStatements.get(i).close();
			}

			for (int i = 0; i < callableStatements.size(); i++) {
				callableStatements.get(i).close();
			}

			statements.clear();
			preparedStatements.clear();
			callableStatements.clear();

			statementCount = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
