package com.base.bigdata;

import com.base.ds.DataSourceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * One loaded row of a Partition: xIndex is the row and yIndex is the sort column.
 */
public class Record {
	

	public Partition p;
	public int xIndex;
	public int yIndex;

	public Record(Partition partition, int xIndex, int yIndex) {
		this.p = partition;
		this.xIndex = xIndex;
		this.yIndex = yIndex;
	}

	/**
	 * Parses the cell as a long. A null cell or a non-integer text throws NumberFormatException.
	 */
	public Long getV() {
		Object obj = this.p.data[this.xIndex][this.yIndex];
		String value = String.valueOf(obj);
		Long v = Long.parseLong(value);
		return v;
	}

	/**
	 * Runs every SQL from loadDataSql for this row and joins their columns in order.
	 */
	public List data() throws Exception {
		List result = new ArrayList();
		String[] sqlArray = this.p.parser.loadDataSql();
		for (int i = 0; i < sqlArray.length; i++) {
			List list = this.loadData(sqlArray[i]);
			result.addAll(list);
		}
		return result;
	}

	/**
	 * A failure, a missing row included, is printed and passed on to the caller.
	 */
	public List loadData(String sql) throws Exception {
		List result = new ArrayList();
		try {
			Connection connection = DataSourceManager.getConnection();
			int idIndex = this.p.parser.idIndex(sql);
			Object id = this.p.data[this.xIndex][idIndex];
			System.out.println(sql);
			PreparedStatement statement = connection.prepareStatement(sql);
			// Bind this row's id to the first placeholder of the query
			statement.setString(1, String.valueOf(id));
			ResultSet rs = statement.executeQuery();
			int columnCount = rs.getMetaData().getColumnCount();
			// Only the first row is read. If there is none, getObject throws.
			rs.next();
			for (int i = 1; i <= columnCount; i++) {
				result.add(rs.getObject(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				DataSourceManager.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
