/*
 * Appends each written payload to a per-block data file and records its name, block, starting
 * offset, length, CRC32 and write time as a row in that block's index database. read looks the row
 * up, seeks to the offset and reads that many bytes, while readCrc returns only the stored
 * checksum. Every index access opens its own connection with auto-commit off, and closeConnection
 * commits and closes it. blockFile resolves both files under root and rejects names that escape
 * it.
 */
package com.base.fs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;

/**
 * Stores data blocks in an append-only .bin file, indexed by an SQLite .index file.
 */
public class FSUtils {

    private static final byte[] MODE_READ = {114};

    private final static byte[] COL_LEN = {108, 101, 110};
    private final static byte[] COL_POS = {112, 111, 115};
    private final static byte[] COL_BLK = {98, 108, 107};
    private final static byte[] SQL_SELECT_READ =
            {115, 101, 108, 101, 99, 116, 32, 110, 97, 109, 101, 44, 98, 108, 107, 44, 112,
                    111, 115, 44, 108, 101, 110, 32, 102, 114, 111, 109, 32, 105, 110, 102, 111, 32,
                    119, 104, 101, 114, 101, 32, 110, 97, 109, 101, 61, 63, 32, 97, 110, 100, 32, 98,
                    108, 107, 61, 63, 32, 111, 114, 100, 101, 114, 32, 98, 121, 32, 116, 105, 109,
                    101, 32, 100, 101, 115, 99};
    private final static byte[] COL_CRC = {99, 114, 99};
    private final static byte[] SQL_SELECT_CRC =
            {115, 101, 108, 101, 99, 116, 32, 99, 114, 99, 32, 102, 114, 111, 109, 32, 105, 110,
                    102, 111, 32, 119, 104, 101, 114, 101, 32, 110, 97, 109, 101, 61, 63, 32, 97, 110,
                    100, 32, 98, 108, 107, 61, 63};
    private static final byte[] MSG_NOT_FOUND = {32, -26, -106, -121, -28, -69, -74, -28, -72,
            -115, -27, -83, -104, -27, -100, -88};
    private final static byte[] SQL_INSERT =
            {105, 110, 115, 101, 114, 116, 32, 105, 110, 116, 111, 32, 105, 110, 102, 111, 40,
                    110, 97, 109, 101, 44, 98, 108, 107, 44, 112, 111, 115, 44, 108, 101, 110, 44, 99,
                    114, 99, 44, 116, 105, 109, 101, 41, 32, 118, 97, 108, 117, 101, 115, 40, 63, 44,
                    63, 44, 63, 44, 63, 44, 63, 44, 63, 41};
    private final static byte[] SQL_CREATE_TABLE =
            {99, 114, 101, 97, 116, 101, 32, 116, 97, 98, 108, 101, 32, 73, 70, 32, 78, 79, 84,
                    32, 69, 88, 73, 83, 84, 83, 32, 105, 110, 102, 111, 32, 40, 105, 100, 32, 105,
                    110, 116, 101, 103, 101, 114, 32, 112, 114, 105, 109, 97, 114, 121,
                    32, 107, 101, 121, 44, 110, 97, 109, 101, 32, 115, 116, 114, 105, 110, 103, 44,
                    98, 108, 107, 32, 115, 116, 114, 105, 110, 103, 44, 112, 111, 115, 32,
                    105, 110, 116, 101, 103, 101, 114, 44, 108, 101, 110, 32, 105, 110, 116, 101,
                    103, 101, 114, 44, 99, 114, 99, 32, 108, 111, 110, 103, 44,
                    116, 105, 109, 101, 32, 105, 110, 116, 101, 103, 101, 114, 41};

    private final static byte[] INDEX_SUFFIX = {46, 105, 110, 100, 101, 120};
    private final static byte[] DATA_SUFFIX = {46, 98, 105, 110};
    private final static byte[] SEPARATOR = {47};
    private static final byte[] JDBC_PREFIX = {106, 100, 98, 99, 58, 115, 113, 108, 105, 116, 101, 58};
    private static final byte[] DRIVER_CLASS = {111, 114, 103, 46, 115, 113, 108, 105, 116, 101, 46, 74, 68, 66, 67};

    static {
        // Loads the JDBC driver class once, when FSUtils is first used; a failure is only printed,
        // so it surfaces later when a connection is requested.
        try {
            Class.forName(new String(DRIVER_CLASS));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Every caller passes an absolute index path, which is appended to JDBC_PREFIX. Auto-commit is
     * off, so changes persist only when closeConnection commits.
     */
    private static Connection getConnection(String name) throws Exception {
        Connection conn =
                DriverManager.getConnection(new String(JDBC_PREFIX) + name);
        conn.setAutoCommit(false);
        return conn;
    }

    /**
     * Commit and close sit in separate try blocks, so a failed commit still closes the connection;
     * both failures are printed rather than thrown, so callers never learn of them.
     */
    private static void closeConnection(Connection conn) {
        try {
            conn.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            conn.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs one update statement on a fresh connection; write uses it to create the index schema.
     */
    private static void execute(String name, String sql) throws Exception {
        Connection conn = getConnection(name);
        Statement st    = conn.createStatement();
        st.executeUpdate(sql);
        closeConnection(conn);
    }

    public static long size(File file) {
        return file.length();
    }

    /**
     * Joins root, SEPARATOR, block and suffix, then requires the canonical result to lie under the
     * canonical root. The trailing separator on base stops a root of /data/store from accepting a
     * file that resolves into /data/store2. A block such as ../other resolves above root and
     * throws.
     */
    private static File blockFile(String root, String block, byte[] suffix) throws Exception {
        File   file = new File(root + new String(SEPARATOR) + block + new String(suffix));
        String base = new File(root + new String(SEPARATOR)).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new Exception("Invalid block name: " + block);
        }
        return file;
    }

    /**
     * CRC32 yields an unsigned 32-bit value held in a long, from 0 to 4294967295, so it never
     * equals the -1 that readCrc returns for a missing row.
     */
    public static long doChecksum(byte[] in) {
        CRC32 crc = new CRC32();
        crc.update(in);
        return crc.getValue();
    }

    public static void write(String root, String block, String fileName, byte[] data) throws Exception {

        File dataFile = blockFile(root, block, DATA_SUFFIX);
        File indexFile = blockFile(root, block, INDEX_SUFFIX);
        // Both files are created lazily on the first write to a block; the schema is created only
        // when the index file does not yet exist.
        if (!dataFile.exists()) {
            FileUtils.touch(dataFile);
        }
        if (!indexFile.exists()) {
            execute(indexFile.getAbsolutePath(), new String(SQL_CREATE_TABLE));
        }
        // The data file's length before appending is the payload's offset: with 100 bytes already
        // stored, a 20-byte write is recorded at position 100 with length 20, and the file grows
        // to 120.
        long initSize = size(dataFile);
        // Append mode keeps earlier payloads at their recorded offsets.
        FileOutputStream out = new FileOutputStream(dataFile, true);
        out.write(data);
        out.close();

        long crc = doChecksum(data);

        // The bytes are already on disk here, so if the insert fails they stay in the data file
        // with no index row. A repeated fileName adds another row rather than replacing one.
        Connection conn = getConnection(indexFile.getAbsolutePath());
        PreparedStatement prep =
                conn.prepareStatement(new String(SQL_INSERT));
        // Parameters are bound by position, so their order must follow the column list in
        // SQL_INSERT; the time is in epoch milliseconds.
        prep.setString(1, fileName);
        prep.setString(2, block);
        prep.setLong(3, initSize);
        prep.setInt(4, data.length);
        prep.setLong(5, crc);
        prep.setLong(6, System.currentTimeMillis());
        prep.executeUpdate();
        closeConnection(conn);

    }

    public static long readCrc(String root, String block, String fileName) throws Exception {

        // Returns -1 when no row matches the name and block, and throws when the block has no
        // index file.
        long res = -1;
        File indexFile = blockFile(root, block, INDEX_SUFFIX);
        if (!indexFile.exists()) {
            throw new Exception(indexFile.getAbsolutePath() + new String(MSG_NOT_FOUND));
        }
        Connection conn = getConnection(indexFile.getAbsolutePath());
        PreparedStatement prep =
                conn.prepareStatement(new String(SQL_SELECT_CRC));
        prep.setString(1, fileName);
        prep.setString(2, block);

        ResultSet rs = prep.executeQuery();
        if (rs.next()) {
            res = rs.getLong(new String(COL_CRC));
        }
        closeConnection(conn);
        return res;
    }

    public static byte[] read(String root, String block, String fileName) throws Exception {

        // Returns null when no row matches; with duplicate rows, only the first row of
        // SQL_SELECT_READ's result is used.
        byte[] res      = null;
        File   indexFile = blockFile(root, block, INDEX_SUFFIX);
        if (!indexFile.exists()) {
            throw new Exception(indexFile.getAbsolutePath() + new String(MSG_NOT_FOUND));
        }
        Connection        conn = getConnection(indexFile.getAbsolutePath());
        PreparedStatement prep =
                conn.prepareStatement(new String(SQL_SELECT_READ));
        prep.setString(1, fileName);
        prep.setString(2, block);

        ResultSet rs = prep.executeQuery();
        if (rs.next()) {
            String blk = rs.getString(new String(COL_BLK));
            long   pos = rs.getLong(new String(COL_POS));
            int    len = rs.getInt(new String(COL_LEN));

            // The data file is located from the block stored in the row, and that value passes
            // through blockFile again, so it is held to the same root check.
            File dataFile = blockFile(root, blk, DATA_SUFFIX);
            if (!dataFile.exists()) {
                throw new Exception(dataFile.getAbsolutePath() + new String(MSG_NOT_FOUND));
            }
            RandomAccessFile raf = new RandomAccessFile(dataFile, new String(MODE_READ));
            raf.seek(pos);

            // The buffer is sized from the stored length and filled from the offset that write
            // recorded.
            res = new byte[len];
            raf.read(res, 0, len);
            raf.close();
        }
        // Commits even though only a query ran, then closes the connection.
        closeConnection(conn);
        return res;
    }


}
