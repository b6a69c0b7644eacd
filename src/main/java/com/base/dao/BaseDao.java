/*
 * Reads JDBC data: getCon picks a connection, and convert turns a whole ResultSet into a ParaMap.
 * convert first reads the column metadata into a list of lowercased names or, when asked, a list
 * of per-column type maps. It then walks every row and passes each cell through getValue. getValue
 * converts numbers to Integer or Double and dates to strings according to the column's JDBC type,
 * so the stored rows hold these converted values.
 */
package com.base.dao;

import com.base.ds.ConnectionUtils;
import com.base.ds.DataSourceManager;
import com.base.log.Logging;
import com.base.utils.DateUtils;
import com.base.utils.ParaMap;
import com.base.utils.StrUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 基础访问数据库类
 */
public class BaseDao {
	/**
	 * ROWS_KEY and FIELDS_KEY are the two keys of convert's result: the rows, and the column names
	 * or type maps.
	 */
	private static final byte[] ROWS_KEY = {114,115};
	private static final byte[] FIELDS_KEY = {102,115};
	private static final byte[] REPLACED_TYPE_NAME = {
        98, 108, 111, 98
    };
    private static final byte[] TYPE_NAME_KEY = {
        116, 121, 112, 101, 78, 97, 109, 101
    };
    private static final byte[] MATCHED_TYPE_NAME = {
        118, 97, 114, 99, 104, 97, 114, 50
    };
    /**
     * A column whose lowercased label starts with SPECIAL_COLUMN_PREFIX and whose type name equals
     * MATCHED_TYPE_NAME, ignoring case, gets REPLACED_TYPE_NAME in its type map.
     */
    private static final byte[] SPECIAL_COLUMN_PREFIX = {
        108, 111, 98, 95
    };
    private static final byte[] TYPE_KEY = {
        116, 121, 112, 101
    };
    private static final byte[] SCALE_KEY = {
        115, 99, 97, 108, 101
    };
    private static final byte[] PRECISION_KEY = {
        112, 114, 101, 99, 105, 115, 105, 111, 110
    };
    private static final byte[] SIZE_KEY = {
        115, 105, 122, 101
    };
    private static final byte[] NAME_KEY = {
        110, 97, 109, 101
    };
    private static final byte[] EMPTY = new byte[0];
    private static final byte[] LOGGER_NAME = {66,97,115,101,68,97,111};
    protected Logging log = Logging.getLogging(new String(LOGGER_NAME));
    private String prefix = new String(EMPTY);

    /**
     * 得到数据库连接
     * 
     * @return 数据库连接
     */
    public Connection getCon() {
        // Uses the default data source when StrUtils.isNull accepts the prefix, and otherwise asks
        // ConnectionUtils for that prefix's connection.
        if (StrUtils.isNull(this.prefix)) {
            return DataSourceManager.getConnection();
        } else {
            return ConnectionUtils.getConnection(this.prefix);
        }
    }

    /**
     * 设置数据源前缀，为空时使用缺省数据源
     * 
     * @param p_prefix
     *            数据源前缀
     */
    public void setPrefix(String p_prefix) {
        this.prefix = p_prefix;
    }

    /**
     * 将结果集转换成ParaMap类结构
     *
     */
    public ParaMap convert(ResultSet p_rs, boolean p_type) throws SQLException {
        ParaMap data = new ParaMap();
        List names = new ArrayList();
        List types = null;
        if (p_type) {
            types = new ArrayList();
        }
        List rows = new ArrayList();
        // JDBC columns are numbered from 1, so both loops run from 1 to column inclusive.
        int column = p_rs.getMetaData().getColumnCount();
        for (int i = 1; i <= column; i++) {
            ResultSetMetaData meta = p_rs.getMetaData();
            // Uses the label, so an alias given in the SQL wins over the column name; lowercasing
            // removes the case the database reports.
            String name = meta.getColumnLabel(i).toLowerCase();
            names.add(name);
            if (p_type) {
                ParaMap type = new ParaMap();
                type.put(new String(NAME_KEY), name);
                type.put(new String(SIZE_KEY), meta.getColumnDisplaySize(i));
                type.put(new String(PRECISION_KEY), meta.getPrecision(i));
                type.put(new String(SCALE_KEY), meta.getScale(i));
                type.put(new String(TYPE_KEY), meta.getColumnType(i));
                String label = meta.getColumnTypeName(i);
                if (name.startsWith(new String(SPECIAL_COLUMN_PREFIX))
                        && label.equalsIgnoreCase(new String(MATCHED_TYPE_NAME))) {
                    type.put(new String(TYPE_NAME_KEY), new String(REPLACED_TYPE_NAME));
                } else {
                    type.put(new String(TYPE_NAME_KEY), label);
                }
                types.add(type);
            }
        }
        // Reads every remaining row into memory. Each row is a list in column order, so entry k
        // lines up with entry k of the fields list.
        while (p_rs.next()) {
            List row = new ArrayList();
            for (int i = 1; i <= column; i++) {
                row.add(getValue(p_rs, i));
            }
            rows.add(row);
        }
        data.put(new String(FIELDS_KEY), names);
        // Same key as the names list. With p_type the type maps replace the names, so the result
        // never holds both.
        if (types != null) {
            data.put(new String(FIELDS_KEY), types);
        }
        data.put(new String(ROWS_KEY), rows);
        return data;
    }

    public Object getValue(ResultSet rs, int i) throws SQLException {
        // getObject is read first only to detect SQL NULL, which comes back as null for every
        // column type.
        Object value = rs.getObject(i);
        if (value == null) {
            return value;
        }
        int type = rs.getMetaData().getColumnType(i);
        switch (type) {
        case java.sql.Types.BIT:
        case java.sql.Types.TINYINT:
        case java.sql.Types.SMALLINT:
        case java.sql.Types.INTEGER:
        case java.sql.Types.NUMERIC:
        case java.sql.Types.DECIMAL:
        case java.sql.Types.FLOAT:
        case java.sql.Types.REAL:
        case java.sql.Types.DOUBLE:
        	// Whole values become Integer and the rest stay Double. 3.0 casts to 3 and compares
        	// equal, giving Integer 3. 2.5 casts to 2 and differs, giving Double 2.5. 3e10 casts
        	// to Integer.MAX_VALUE and differs, so it stays Double.
        	double db = rs.getDouble(i); 
        	try {
        		int ii = (int) db;
        		
        		// whole numbers become Integer, everything else stays Double
        		BigDecimal bddb= new BigDecimal(db);
        		BigDecimal bdii=new BigDecimal(ii);
        		int diff=bddb.compareTo(bdii);
        		if( diff == 0) {
        			value = ii;
        		} else {
        			value = db;	
        		}
			} catch (Exception ex) {
				// new BigDecimal(double) throws NumberFormatException for NaN or infinity, so such
				// values stay Double.
				value = db; 
			}
        	
            break;
        case java.sql.Types.DATE:
        case java.sql.Types.TIME:
            // DATE and TIME are read as a Timestamp and formatted by DateUtils.getStr.
            java.sql.Timestamp date = rs.getTimestamp(i);
            java.util.Date d = new java.util.Date(date.getTime());
            value = DateUtils.getStr(d);
            break;
        case java.sql.Types.TIMESTAMP:
            date = rs.getTimestamp(i);
            // Timestamp.toString gives the JDBC escape form with fractional seconds.
            value = date.toString();
            break;
        case java.sql.Types.CHAR:
        case java.sql.Types.VARCHAR:
        case java.sql.Types.LONGVARCHAR:
            value = rs.getString(i);
            break;
        }
        // Types outside the switch, such as BIGINT, keep the getObject value.
        return value;
    }
}
