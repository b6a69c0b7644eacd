package com.base.bigdata;

import com.base.dao.BaseDao;
import com.base.ds.DataSourceManager;
import com.base.utils.ParaMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SQLUtils
{
    /**
     * Runs sql on the default connection and returns BaseDao.convert with types. Any failure
     * is printed and passed on. The commit always runs.
     */
    public static ParaMap columnInfo(String sql) throws Exception
    {
        ParaMap data = new ParaMap();
        try
        {
            Connection con = DataSourceManager.getConnection();
            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            BaseDao dao = new BaseDao();
            data = dao.convert(rs, true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        finally
        {
            try
            {
                DataSourceManager.commit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return data;
    }
}
