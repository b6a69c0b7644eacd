/*
 * Callable that runs one SQL query built by its SQLParser and loads the whole result into a
 * row-by-column array. It then wraps each row as a Record that points back into that array. Column
 * labels are stored lowercased in column, in result order. Records read their sort value and their
 * ids from data, so data must stay unchanged after call returns.
 */
package com.base.bigdata;

import com.base.ds.DataSourceManager;
import com.base.utils.DebugUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Partition implements Callable<List<Record>>{
	
	private static final byte[] rowsSqlSeparator=new byte[]{10};

	public String sql;
	public List column=new ArrayList();
	public Object[][] data;
	public SQLParser parser;

	/**
	 * The sql argument goes only to the parser, and the sql field is left unset.
	 */
	public Partition(String sql, String orderBy, String columns, int pageSize) {
		this.parser = new SQLParser(sql, orderBy, columns, pageSize);
	}

	public List<Record> toList(int sortIndex){
		List<Record> list=new ArrayList<Record>();
		// A query with no rows leaves data null, which yields an empty list.
		for(int i=0;data!=null && i<data.length;i++){
			Record record=new Record(this,i, sortIndex);
			list.add(record);
		}
		return list;
	}

	@Override
	public List<Record> call() throws Exception {
		DebugUtils.thread_init();
		this.loadIdsData();
		List<Record> list=this.toList(this.parser.getSortIndex());
		return list;
	}

	public void loadIdsData() throws Exception {
		try {
			DebugUtils.thread_init();
			Connection connection = DataSourceManager.getConnection();
			String tmpSql = this.parser.sql();
			PreparedStatement statement = connection.prepareStatement(tmpSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = statement.executeQuery();
			int columnCount = rs.getMetaData().getColumnCount();
			// last and first need the scrollable result set asked for above.
			rs.last();
			// After last, getRow gives the row count. For an empty result it returns 0, so no
			// array is built.
			int rows = rs.getRow();
			if(rows>0){
				this.data = new Object[rows][columnCount];
				for (int i = 1; i <= columnCount; i++) {
					ResultSetMetaData metaData = rs.getMetaData();
					String tmpColumn = metaData.getColumnLabel(i).toLowerCase();
					this.column.add(tmpColumn);
				}
				rs.first();
				int row = 0;
				// A do-while is used because first has already placed the cursor on row one, and
				// rows>0 means that row exists.
				do {
					for (int i = 1; i <= columnCount; i++) {
						Object columnData = rs.getObject(i);
						this.data[row][i - 1] = columnData;
					}
					row++;
				} while (rs.next());
			}
			DebugUtils.thread_elapse(rows+new String(rowsSqlSeparator)+tmpSql);
		} catch (Exception e) {
			// Failures are printed and passed on to the caller.
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// Commit runs after success or failure. Its own failure is only printed, so the
				// original exception still reaches the caller.
				DataSourceManager.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
