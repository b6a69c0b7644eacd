/*
 * Callable that runs one count query and returns the long in the first column of its first row. A
 * failure is printed and yields 0. DataSourceManager.commit runs in every case, and a failure
 * there is also only printed.
 */
package com.base.bigdata;

import com.base.ds.DataSourceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

public class Count implements Callable<Long> {

	private String sql;

	public Count(String sql) {
		this.sql = sql;
	}

	@Override
	public Long call() throws Exception {
		long total=0;
		try {
			Connection connection = DataSourceManager.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = statement.executeQuery();
			// first needs the scroll-insensitive result set asked for above. With no rows, getLong
			// throws and the result stays 0.
			rs.first();
			total=rs.getLong(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				DataSourceManager.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return total;
	}

}
