/*
 * Builds an XML export of module rows, with their dataset and resource rows nested under them,
 * from a JDBC connection and writes it to a file. main reads the connection settings from exactly
 * four arguments or from constants, loads the driver, sets three flag entries in a parameter map
 * and passes the map to getSyncDataXml. That method picks query texts by which id key is set and
 * runs each through runQuery. runQuery turns a result set into a map of lower-cased column names
 * and row lists, normalizing every cell with getValue, and getRecordValue reads cells back by row
 * index and column name. Dataset and resource rows are attached to a module element when their
 * MODULE_ID_COLUMN value equals the module's id, ignoring case.
 */
package com.base.ant;

import com.base.utils.CharsetUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ExportDataSetXml {
    /**
     * Every constant below is turned into text with new String(bytes), which uses the platform
     * default charset. Arrays holding bytes outside the ASCII range therefore print differently
     * under different default charsets.
     */
    private static final byte[] NULL_MARKER_ALT = {117, 110, 100, 101, 102, 105, 110, 101, 100};
    private static final byte[] COLUMNS_KEY = {102, 115};
    private static final byte[] NULL_MARKER = {110, 117, 108, 108};
    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final byte[] RESULT_SUFFIX = {-27, -81, -68, -27, -121, -70, -26, -107, -80, -26, -115, -82, -23, -101, -122, 88, 77, 76};
    private static final byte[] CONTENT_COLUMN = {99, 111, 110, 116, 101, 110, 116};
    private static final byte[] RESOURCE_TAG = {114, 101, 115, 111, 117, 114, 99, 101};
    private static final byte[] RESOURCES_TAG = {114, 101, 115, 111, 117, 114, 99, 101, 115};
    private static final byte[] SQL_COLUMN = {115, 113, 108};
    private static final byte[] DATASET_TAG = {100, 97, 116, 97, 83, 101, 116};
    private static final byte[] MODULE_ID_COLUMN = {109, 111, 100, 117, 108, 101, 95, 105, 100};
    private static final byte[] DATASETS_TAG = {100, 97, 116, 97, 83, 101, 116, 115};
    private static final byte[] REMARK_COLUMN = {114, 101, 109, 97, 114, 107};
    private static final byte[] IS_VALID_COLUMN = {105, 115, 95, 118, 97, 108, 105, 100};
    private static final byte[] PARENT_ID_COLUMN = {112, 97, 114, 101, 110, 116, 95, 105, 100};
    private static final byte[] CLASS_NAME_COLUMN = {99, 108, 97, 115, 115, 95, 110, 97, 109, 101};
    private static final byte[] NAME_COLUMN = {110, 97, 109, 101};
    private static final byte[] NO_COLUMN = {110, 111};
    private static final byte[] MODULE_TAG = {109, 111, 100, 117, 108, 101};
    private static final byte[] ID_COLUMN = {105, 100};
    private static final byte[] ROWS_KEY = {114, 115};
    private static final byte[] SYNC_RESOURCE_ATTR = {115, 121, 110, 99, 95, 114, 101, 115, 111, 117, 114, 99, 101};
    private static final byte[] SYNC_DATASET_ATTR = {115, 121, 110, 99, 95, 100, 97, 116, 97, 115, 101, 116};
    private static final byte[] SYNC_MODULE_ATTR = {115, 121, 110, 99, 95, 109, 111, 100, 117, 108, 101};
    private static final byte[] MODULES_TAG = {109, 111, 100, 117, 108, 101, 115};
    private static final byte[] SYNC_DATE_ATTR = {115, 121, 110, 99, 95, 100, 97, 116, 101};
    private static final byte[] NOW_DATE_COLUMN = {110, 111, 119, 100, 97, 116, 101};
    private static final byte[] NOW_SQL = {115, 101, 108, 101, 99, 116, 32, 115, 121, 115, 100, 97, 116, 101, 32, 110, 111, 119, 100, 97, 116, 101, 32, 102, 114, 111, 109, 32, 100, 117, 97, 108};
    private static final byte[] ROOT_TAG = {100, 97, 116, 97, 115};
    private static final byte[] XML_ENCODING = {117, 116, 102, 45, 56};
    private static final byte[] DATE_PATTERN = {121, 121, 121, 121, 45, 77, 77, 45, 100, 100, 32, 72, 72, 58, 109, 109, 58, 115, 115};
    private static final byte[] RESOURCE_ALL_SQL = {115, 101, 108, 101, 99, 116, 32, 42, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 114, 101, 115, 111, 117, 114, 99, 101};
    private static final byte[] DATASET_ALL_SQL = {115, 101, 108, 101, 99, 116, 32, 42, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 100, 97, 116, 97, 115, 101, 116};
    private static final byte[] MODULE_ORDER_TAIL = {32, 111, 114, 100, 101, 114, 32, 98, 121, 32, 109, 111, 100, 117, 108, 101, 95, 108, 101, 118, 101, 108, 44, 32, 116, 117, 114, 110};
    private static final byte[] MODULE_ALL_SQL = {115, 101, 108, 101, 99, 116, 32, 115, 121, 115, 95, 109, 111, 100, 117, 108, 101, 46, 42, 44, 32, 108, 101, 118, 101, 108, 32, 97, 115, 32, 109, 111, 100, 117, 108, 101, 95, 108, 101, 118, 101, 108, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 109, 111, 100, 117, 108, 101, 32, 67, 79, 78, 78, 69, 67, 84, 32, 66, 89, 32, 112, 97, 114, 101, 110, 116, 95, 105, 100, 32, 61, 32, 80, 82, 73, 79, 82, 32, 105, 100, 32, 115, 116, 97, 114, 116, 32, 119, 105, 116, 104, 32, 112, 97, 114, 101, 110, 116, 95, 105, 100, 32, 105, 115, 32, 110, 117, 108, 108};
    private static final byte[] RESOURCE_BY_ID_SQL_PREFIX = {115, 101, 108, 101, 99, 116, 32, 42, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 114, 101, 115, 111, 117, 114, 99, 101, 32, 119, 104, 101, 114, 101, 32, 105, 100, 32, 61, 32, 39};
    private static final byte[] MODULE_BY_RESOURCE_SQL_PREFIX = {115, 101, 108, 101, 99, 116, 32, 115, 121, 115, 95, 109, 111, 100, 117, 108, 101, 46, 42, 44, 32, 108, 101, 118, 101, 108, 32, 97, 115, 32, 109, 111, 100, 117, 108, 101, 95, 108, 101, 118, 101, 108, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 109, 111, 100, 117, 108, 101, 32, 67, 79, 78, 78, 69, 67, 84, 32, 66, 89, 32, 105, 100, 32, 61, 32, 80, 82, 73, 79, 82, 32, 112, 97, 114, 101, 110, 116, 95, 105, 100, 32, 115, 116, 97, 114, 116, 32, 119, 105, 116, 104, 32, 105, 100, 32, 105, 110, 32, 40, 115, 101, 108, 101, 99, 116, 32, 109, 111, 100, 117, 108, 101, 95, 105, 100, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 114, 101, 115, 111, 117, 114, 99, 101, 32, 119, 104, 101, 114, 101, 32, 105, 100, 32, 61, 32, 39};
    private static final byte[] DATASET_BY_ID_SQL_PREFIX = {115, 101, 108, 101, 99, 116, 32, 42, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 100, 97, 116, 97, 115, 101, 116, 32, 119, 104, 101, 114, 101, 32, 105, 100, 32, 61, 32, 39};
    private static final byte[] MODULE_ORDER_DESC_TAIL = {41, 32, 111, 114, 100, 101, 114, 32, 98, 121, 32, 109, 111, 100, 117, 108, 101, 95, 108, 101, 118, 101, 108, 32, 100, 101, 115, 99, 44, 32, 116, 117, 114, 110};
    private static final byte[] MODULE_BY_DATASET_SQL_PREFIX = {115, 101, 108, 101, 99, 116, 32, 115, 121, 115, 95, 109, 111, 100, 117, 108, 101, 46, 42, 44, 32, 108, 101, 118, 101, 108, 32, 97, 115, 32, 109, 111, 100, 117, 108, 101, 95, 108, 101, 118, 101, 108, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 109, 111, 100, 117, 108, 101, 32, 67, 79, 78, 78, 69, 67, 84, 32, 66, 89, 32, 105, 100, 32, 61, 32, 80, 82, 73, 79, 82, 32, 112, 97, 114, 101, 110, 116, 95, 105, 100, 32, 115, 116, 97, 114, 116, 32, 119, 105, 116, 104, 32, 105, 100, 32, 105, 110, 32, 40, 115, 101, 108, 101, 99, 116, 32, 109, 111, 100, 117, 108, 101, 95, 105, 100, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 100, 97, 116, 97, 115, 101, 116, 32, 119, 104, 101, 114, 101, 32, 105, 100, 32, 61, 32, 39};
    private static final byte[] RESOURCE_BY_MODULE_SQL_PREFIX = {115, 101, 108, 101, 99, 116, 32, 42, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 114, 101, 115, 111, 117, 114, 99, 101, 32, 119, 104, 101, 114, 101, 32, 109, 111, 100, 117, 108, 101, 95, 105, 100, 32, 61, 32, 39};
    private static final byte[] CLOSE_PAREN_QUOTE = {39, 41};
    private static final byte[] QUOTE_OR_MODULE_SUB = {39, 32, 111, 114, 32, 109, 111, 100, 117, 108, 101, 95, 105, 100, 32, 105, 110, 32, 40, 115, 101, 108, 101, 99, 116, 32, 105, 100, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 109, 111, 100, 117, 108, 101, 32, 67, 79, 78, 78, 69, 67, 84, 32, 66, 89, 32, 112, 97, 114, 101, 110, 116, 95, 105, 100, 32, 61, 32, 80, 82, 73, 79, 82, 32, 105, 100, 32, 115, 116, 97, 114, 116, 32, 119, 105, 116, 104, 32, 112, 97, 114, 101, 110, 116, 95, 105, 100, 32, 61, 32, 39};
    private static final byte[] DATASET_BY_MODULE_SQL_PREFIX = {115, 101, 108, 101, 99, 116, 32, 42, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 100, 97, 116, 97, 115, 101, 116, 32, 119, 104, 101, 114, 101, 32, 109, 111, 100, 117, 108, 101, 95, 105, 100, 32, 61, 32, 39};
    private static final byte[] MODULE_ORDER_TAIL2 = {41, 32, 111, 114, 100, 101, 114, 32, 98, 121, 32, 109, 111, 100, 117, 108, 101, 95, 108, 101, 118, 101, 108, 44, 32, 116, 117, 114, 110};
    private static final byte[] MODULE_UNION_PREFIX = {32, 117, 110, 105, 111, 110, 32, 115, 101, 108, 101, 99, 116, 32, 115, 121, 115, 95, 109, 111, 100, 117, 108, 101, 46, 42, 44, 32, 39, 49, 95, 39, 32, 124, 124, 32, 108, 101, 118, 101, 108, 32, 97, 115, 32, 109, 111, 100, 117, 108, 101, 95, 108, 101, 118, 101, 108, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 109, 111, 100, 117, 108, 101, 32, 67, 79, 78, 78, 69, 67, 84, 32, 66, 89, 32, 112, 97, 114, 101, 110, 116, 95, 105, 100, 32, 61, 32, 80, 82, 73, 79, 82, 32, 105, 100, 32, 115, 116, 97, 114, 116, 32, 119, 105, 116, 104, 32, 112, 97, 114, 101, 110, 116, 95, 105, 100, 32, 61, 32, 39};
    private static final byte[] QUOTE = {39};
    private static final byte[] MODULE_LEVEL_SQL_PREFIX = {115, 101, 108, 101, 99, 116, 32, 115, 121, 115, 95, 109, 111, 100, 117, 108, 101, 46, 42, 44, 32, 39, 48, 95, 39, 32, 124, 124, 32, 40, 49, 48, 48, 48, 32, 45, 32, 108, 101, 118, 101, 108, 41, 32, 97, 115, 32, 109, 111, 100, 117, 108, 101, 95, 108, 101, 118, 101, 108, 32, 102, 114, 111, 109, 32, 115, 121, 115, 95, 109, 111, 100, 117, 108, 101, 32, 67, 79, 78, 78, 69, 67, 84, 32, 66, 89, 32, 105, 100, 32, 61, 32, 80, 82, 73, 79, 82, 32, 112, 97, 114, 101, 110, 116, 95, 105, 100, 32, 115, 116, 97, 114, 116, 32, 119, 105, 116, 104, 32, 105, 100, 32, 61, 32, 39};
    private static final byte[] SELECT_FROM_OPEN = {115, 101, 108, 101, 99, 116, 32, 42, 32, 102, 114, 111, 109, 32, 40};
    private static final byte[] SYNC_RESOURCE_ID_KEY_BYTES = {115, 121, 110, 99, 82, 101, 115, 111, 117, 114, 99, 101, 73, 100};
    private static final byte[] SYNC_DATASET_ID_KEY_BYTES = {115, 121, 110, 99, 68, 97, 116, 97, 83, 101, 116, 73, 100};
    private static final byte[] SYNC_MODULE_ID_KEY_BYTES = {115, 121, 110, 99, 77, 111, 100, 117, 108, 101, 73, 100};
    private static final byte[] DONE_MESSAGE = {-26, -120, -112, -27, -118, -97, -27, -81, -68, -27, -121, -70, -26, -107, -80, -26, -115, -82, -23, -101, -122, 46, 46, 46};
    private static final byte[] FLAG_OFF = {48};
    private static final byte[] SYNC_RESOURCE_DATA_KEY = {115, 121, 110, 99, 82, 101, 115, 111, 117, 114, 99, 101, 68, 97, 116, 97};
    private static final byte[] SYNC_DATASET_DATA_KEY = {115, 121, 110, 99, 68, 97, 116, 97, 83, 101, 116, 68, 97, 116, 97};
    private static final byte[] FLAG_ON = {49};
    private static final byte[] SYNC_MODULE_DATA_KEY = {115, 121, 110, 99, 77, 111, 100, 117, 108, 101, 68, 97, 116, 97};
    private static final byte[] DRIVER_CLASS = {111, 114, 97, 99, 108, 101, 46, 106, 100, 98, 99, 46, 100, 114, 105, 118, 101, 114, 46, 79, 114, 97, 99, 108, 101, 68, 114, 105, 118, 101, 114};
    private static final byte[] OUTPUT_LABEL = {-24, -66, -109, -27, -121, -70, -26, -106, -121, -28, -69, -74, 58};
    private static final byte[] PASSWORD_LABEL = {-27, -81, -122, -25, -96, -127, 58};
    private static final byte[] USER_LABEL = {-25, -108, -88, -26, -120, -73, -27, -112, -115, 58};
    private static final byte[] URL_LABEL = {-26, -107, -80, -26, -115, -82, -27, -70, -109, -23, -123, -115, -25, -67, -82, 58};
    private static final byte[] BANNER = {-27, -68, -128, -27, -89, -117, -27, -81, -68, -27, -121, -70, -26, -107, -80, -26, -115, -82, -23, -101, -122, 46, 46, 46};
    private static final byte[] DEFAULT_OUTPUT = {114, 101, 108, 101, 97, 115, 101, 47, 119, 101, 98, 47, 87, 69, 66, 45, 73, 78, 70, 47, 99, 108, 97, 115, 115, 101, 115, 47, 100, 115, 46, 120, 109, 108};
    private static final byte[] DEFAULT_USER = {116, 114, 97, 110, 115, 97, 99, 116, 105, 111, 110, 95, 103, 117, 97, 110, 103, 122, 104, 111, 117};
    private static final byte[] DEFAULT_URL = {106, 100, 98, 99, 58, 111, 114, 97, 99, 108, 101, 58, 116, 104, 105, 110, 58, 64, 49, 57, 50, 46, 49, 54, 56, 46, 53, 46, 50, 52, 57, 58, 49, 53, 50, 49, 58, 83, 76, 82, 69, 69, 67};

    /**
     * Prints the settings it will use with the password masked, exports the module and dataset
     * data and writes the XML as a single string.
     */
    public static void main(String[] args) throws Exception {
        String url = new String(DEFAULT_URL);
        String user = new String(DEFAULT_USER);
        String password = new String(DEFAULT_USER);
        String outputPath = new String(DEFAULT_OUTPUT);
        // Only exactly four arguments replace the defaults, and then all four at once. Any other
        // count, such as three or five, silently keeps every default.
        if (args.length == 4) {
            url = args[0];
            user = args[1];
            password = args[2];
            outputPath = args[3];
        }
        System.out.println(new String(BANNER));
        System.out.println(new String(URL_LABEL) + url);
        System.out.println(new String(USER_LABEL) + user);
        System.out.println(new String(PASSWORD_LABEL) + "******");
        System.out.println(new String(OUTPUT_LABEL) + outputPath);
        // Loads the class named by DRIVER_CLASS so that DriverManager can find a driver for the
        // URL.
        Class.forName(new String(DRIVER_CLASS));
        Connection conn = DriverManager.getConnection(url, user, password);
        // No id keys are put in the map, so getSyncDataXml takes its branch that selects all rows.
        // The resource flag is FLAG_OFF, so resources are left out of the file.
        HashMap params = new HashMap();
        params.put(new String(SYNC_MODULE_DATA_KEY), new String(FLAG_ON));
        params.put(new String(SYNC_DATASET_DATA_KEY), new String(FLAG_ON));
        params.put(new String(SYNC_RESOURCE_DATA_KEY), new String(FLAG_OFF));
        ExportDataSetXml exporter = new ExportDataSetXml();
        // xml is null only when all three flags are off, which the map above rules out.
        String xml = exporter.getSyncDataXml(conn, params);
        // Replaces any existing file at outputPath and writes the text in CharsetUtils.utf.
        FileUtils.writeStringToFile(new File(outputPath), xml, CharsetUtils.utf);
        System.out.println(new String(DONE_MESSAGE));
    }

    /**
     * Returns the XML text, or null when none of the three flags equals FLAG_ON. The three flag
     * keys must be present in params, because a missing one makes get return null and the equals
     * call throws NullPointerException. The id keys are optional.
     */
    public String getSyncDataXml(Connection conn, HashMap params) throws Exception {
        // Absent ids come back as null, and isNotNull treats those the same as empty or
        // NULL_MARKER values.
        String moduleId = (String)params.get(new String(SYNC_MODULE_ID_KEY_BYTES));
        String datasetId = (String)params.get(new String(SYNC_DATASET_ID_KEY_BYTES));
        String resourceId = (String)params.get(new String(SYNC_RESOURCE_ID_KEY_BYTES));
        boolean syncModule = params.get(new String(SYNC_MODULE_DATA_KEY)).equals(new String(FLAG_ON));
        boolean syncDataset = params.get(new String(SYNC_DATASET_DATA_KEY)).equals(new String(FLAG_ON));
        boolean syncResource = params.get(new String(SYNC_RESOURCE_DATA_KEY)).equals(new String(FLAG_ON));
        if (!syncModule && !syncDataset && !syncResource) {
            return null;
        } else {
            String moduleSql = null;
            String datasetSql = null;
            String resourceSql = null;
            // The first id that is set wins, checked in this order: moduleId, then datasetId, then
            // resourceId. For example, with both moduleId and datasetId set, only moduleId shapes
            // the queries. Every path assigns moduleSql, so the module query always has text.
            if (!isNotNull(moduleId) && !isNotNull(datasetId) && !isNotNull(resourceId)) {
                moduleSql = new String(MODULE_ALL_SQL) + new String(MODULE_ORDER_TAIL);
                datasetSql = new String(DATASET_ALL_SQL);
                resourceSql = new String(RESOURCE_ALL_SQL);
            } else if (isNotNull(moduleId)) {
                // moduleId is spliced into two places, and each occurrence is escaped separately.
                moduleSql = new String(SELECT_FROM_OPEN) + new String(MODULE_LEVEL_SQL_PREFIX) + escapeSql(moduleId) + new String(QUOTE) + new String(MODULE_UNION_PREFIX) + escapeSql(moduleId) + new String(QUOTE) + new String(MODULE_ORDER_TAIL2);
                datasetSql = new String(DATASET_BY_MODULE_SQL_PREFIX) + escapeSql(moduleId) + new String(QUOTE_OR_MODULE_SUB) + escapeSql(moduleId) + new String(CLOSE_PAREN_QUOTE);
                resourceSql = new String(RESOURCE_BY_MODULE_SQL_PREFIX) + escapeSql(moduleId) + new String(QUOTE_OR_MODULE_SUB) + escapeSql(moduleId) + new String(CLOSE_PAREN_QUOTE);
            } else if (isNotNull(datasetId)) {
                // This branch leaves resourceSql null, and the resourceId branch leaves datasetSql
                // null. The matching rows are then skipped even when their flag is on.
                moduleSql = new String(SELECT_FROM_OPEN) + new String(MODULE_BY_DATASET_SQL_PREFIX) + escapeSql(datasetId) + new String(CLOSE_PAREN_QUOTE) + new String(MODULE_ORDER_DESC_TAIL);
                datasetSql = new String(DATASET_BY_ID_SQL_PREFIX) + escapeSql(datasetId) + new String(QUOTE);
            } else if (isNotNull(resourceId)) {
                moduleSql = new String(SELECT_FROM_OPEN) + new String(MODULE_BY_RESOURCE_SQL_PREFIX) + escapeSql(resourceId) + new String(CLOSE_PAREN_QUOTE) + new String(MODULE_ORDER_DESC_TAIL);
                resourceSql = new String(RESOURCE_BY_ID_SQL_PREFIX) + escapeSql(resourceId) + new String(QUOTE);
            }
            // The module query runs whatever syncModule says, because module rows are the frame
            // that datasets and resources hang from. syncModule only changes the attribute written
            // below.
            HashMap moduleRows = runQuery(moduleSql, conn);
            // When the dataset or resource rows are skipped, the value is null rather than an
            // empty result. That makes the loop below leave out the whole container element
            // instead of writing an empty one.
            HashMap datasetRows = syncDataset && isNotNull(datasetSql) ? runQuery(datasetSql, conn) : null;
            HashMap resourceRows = syncResource && isNotNull(resourceSql) ? runQuery(resourceSql, conn) : null;
            Document document = DocumentHelper.createDocument();
            document.setXMLEncoding(new String(XML_ENCODING));
            Element root = document.addElement(new String(ROOT_TAG));
            String nowSql = new String(NOW_SQL);
            // The time stamp comes from a separate query, read from row 0. Zero rows make the rows
            // list throw IndexOutOfBoundsException. The cast needs getValue to have returned a
            // String, which it does for character, date, time and timestamp columns. A missing
            // column gives null.
            HashMap nowResult = runQuery(nowSql, conn);
            String nowDate = (String)getRecordValue(nowResult, 0, new String(NOW_DATE_COLUMN));
            root.addAttribute(new String(SYNC_DATE_ATTR), nowDate);
            Element modulesEl = root.addElement(new String(MODULES_TAG));
            // Records which of the three flags were on, as FLAG_ON or FLAG_OFF, so a reader of the
            // file can tell an empty section from a section that was not exported.
            modulesEl.addAttribute(new String(SYNC_MODULE_ATTR), syncModule ? new String(FLAG_ON) : new String(FLAG_OFF));
            modulesEl.addAttribute(new String(SYNC_DATASET_ATTR), syncDataset ? new String(FLAG_ON) : new String(FLAG_OFF));
            modulesEl.addAttribute(new String(SYNC_RESOURCE_ATTR), syncResource ? new String(FLAG_ON) : new String(FLAG_OFF));

            // Module elements follow the row order of the module query, which its ORDER tail
            // constants set.
            for (int i = 0; i < ((List)moduleRows.get(new String(ROWS_KEY))).size(); ++i) {
                // String.valueOf turns a null id into the text "null". It also turns a
                // whole-number id into its Integer form, so 12.0 from the database becomes "12".
                // Dataset and resource module ids pass through the same path, so both sides of the
                // comparison are formatted alike.
                String moduleKey = String.valueOf(getRecordValue(moduleRows, i, new String(ID_COLUMN)));
                Element moduleEl = modulesEl.addElement(new String(MODULE_TAG));
                moduleEl.addAttribute(new String(ID_COLUMN), moduleKey);
                // Each attribute comes from String.valueOf, so a NULL cell, or a column the query
                // did not return, is written as the text "null" rather than being left out.
                moduleEl.addAttribute(new String(NO_COLUMN), String.valueOf(getRecordValue(moduleRows, i, new String(NO_COLUMN))));
                moduleEl.addAttribute(new String(NAME_COLUMN), String.valueOf(getRecordValue(moduleRows, i, new String(NAME_COLUMN))));
                moduleEl.addAttribute(new String(CLASS_NAME_COLUMN), String.valueOf(getRecordValue(moduleRows, i, new String(CLASS_NAME_COLUMN))));
                moduleEl.addAttribute(new String(PARENT_ID_COLUMN), String.valueOf(getRecordValue(moduleRows, i, new String(PARENT_ID_COLUMN))));
                moduleEl.addAttribute(new String(IS_VALID_COLUMN), String.valueOf(getRecordValue(moduleRows, i, new String(IS_VALID_COLUMN))));
                moduleEl.addAttribute(new String(REMARK_COLUMN), String.valueOf(getRecordValue(moduleRows, i, new String(REMARK_COLUMN))));
                if (datasetRows != null) {
                    // The container is added even when no dataset row matches, so a module with no
                    // datasets gets an empty DATASETS_TAG element.
                    Element datasetsEl = moduleEl.addElement(new String(DATASETS_TAG));

                    // The full dataset list is scanned once for every module, so the work grows as
                    // modules times datasets. A dataset whose module id matches no module row is
                    // never written. If module rows repeat an id, the dataset is written under
                    // each copy.
                    for (int j = 0; j < ((List)datasetRows.get(new String(ROWS_KEY))).size(); ++j) {
                        if (String.valueOf(getRecordValue(datasetRows, j, new String(MODULE_ID_COLUMN))).equalsIgnoreCase(moduleKey)) {
                            // The SQL_COLUMN text goes in as CDATA. An empty or NULL_MARKER value
                            // gives an element with attributes but no content.
                            Element datasetEl = appendElement(datasetsEl, new String(DATASET_TAG), String.valueOf(getRecordValue(datasetRows, j, new String(SQL_COLUMN))), true);
                            datasetEl.addAttribute(new String(ID_COLUMN), String.valueOf(getRecordValue(datasetRows, j, new String(ID_COLUMN))));
                            datasetEl.addAttribute(new String(NO_COLUMN), String.valueOf(getRecordValue(datasetRows, j, new String(NO_COLUMN))));
                            datasetEl.addAttribute(new String(NAME_COLUMN), String.valueOf(getRecordValue(datasetRows, j, new String(NAME_COLUMN))));
                            datasetEl.addAttribute(new String(MODULE_ID_COLUMN), String.valueOf(getRecordValue(datasetRows, j, new String(MODULE_ID_COLUMN))));
                            datasetEl.addAttribute(new String(IS_VALID_COLUMN), String.valueOf(getRecordValue(datasetRows, j, new String(IS_VALID_COLUMN))));
                            datasetEl.addAttribute(new String(REMARK_COLUMN), String.valueOf(getRecordValue(datasetRows, j, new String(REMARK_COLUMN))));
                        }
                    }
                }

                if (resourceRows != null) {
                    // The resource container follows the same rules as the dataset one: it is
                    // present whenever resources were queried, and empty when nothing matches.
                    Element resourcesEl = moduleEl.addElement(new String(RESOURCES_TAG));

                    for (int j = 0; j < ((List)resourceRows.get(new String(ROWS_KEY))).size(); ++j) {
                        if (String.valueOf(getRecordValue(resourceRows, j, new String(MODULE_ID_COLUMN))).equalsIgnoreCase(moduleKey)) {
                            // The CONTENT_COLUMN text goes in as CDATA under the same empty and
                            // NULL_MARKER rules as the dataset SQL text.
                            Element resourceEl = appendElement(resourcesEl, new String(RESOURCE_TAG), String.valueOf(getRecordValue(resourceRows, j, new String(CONTENT_COLUMN))), true);
                            resourceEl.addAttribute(new String(ID_COLUMN), String.valueOf(getRecordValue(resourceRows, j, new String(ID_COLUMN))));
                            resourceEl.addAttribute(new String(NO_COLUMN), String.valueOf(getRecordValue(resourceRows, j, new String(NO_COLUMN))));
                            resourceEl.addAttribute(new String(NAME_COLUMN), String.valueOf(getRecordValue(resourceRows, j, new String(NAME_COLUMN))));
                            resourceEl.addAttribute(new String(MODULE_ID_COLUMN), String.valueOf(getRecordValue(resourceRows, j, new String(MODULE_ID_COLUMN))));
                            resourceEl.addAttribute(new String(IS_VALID_COLUMN), String.valueOf(getRecordValue(resourceRows, j, new String(IS_VALID_COLUMN))));
                            resourceEl.addAttribute(new String(REMARK_COLUMN), String.valueOf(getRecordValue(resourceRows, j, new String(REMARK_COLUMN))));
                        }
                    }
                }
            }

            // Prints the database time stamp followed by RESULT_SUFFIX to standard output.
            System.out.println(nowDate + new String(RESULT_SUFFIX));
            // dom4j serializes the whole document, including the declaration with the encoding set
            // above.
            return document.asXML();
        }
    }

    // Doubles single quotes so an id cannot end the SQL string literal.
    private static String escapeSql(String value) {
        // Callers reach this only after isNotNull, so value is not null here. For example, the id
        // O'X becomes O''X.
        return value.replace("'", "''");
    }

    /**
     * Always adds the child element and returns it, so callers can attach attributes even when
     * there is no text. Text is added only when it is non-null, non-empty and not NULL_MARKER,
     * ignoring case. Unlike isNull, it does not check NULL_MARKER_ALT.
     */
    private Element appendElement(Element parent, String name, String text, boolean isCdata) {
        Element element = parent.addElement(name);
        if (text != null && !text.equals(new String(EMPTY_BYTES)) && !text.equalsIgnoreCase(new String(NULL_MARKER))) {
            if (isCdata) {
                element.addCDATA(text);
            } else {
                element.setText(text);
            }
        }

        return element;
    }

    /**
     * Defaults to plain text content rather than CDATA.
     */
    private Element appendElement(Element parent, String name, String text) {
        return this.appendElement(parent, name, text, false);
    }

    /**
     * Runs one query and returns a map where COLUMNS_KEY holds lower-cased column names and
     * ROWS_KEY holds one value list per row, in column order. Both keys are put only after every
     * row is read. An SQLException is printed and thrown on.
     */
    private HashMap runQuery(String sql, Connection conn) throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        HashMap result = new HashMap();
        List columns = new ArrayList();
        List rows = new ArrayList();

        try {
            // A fresh statement is created for each query, so calls do not share a statement or
            // result set.
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            ResultSetMetaData meta = rs.getMetaData();
            int columnCount = meta.getColumnCount();

            // JDBC column indexes start at 1, so both loops run from 1 to columnCount inclusive.
            for (int i = 1; i <= columnCount; ++i) {
                // Lower-casing lets getRecordValue look columns up with its lower-case name
                // constants, whatever case the driver reports. Two columns that differ only in
                // case collapse to one name, and indexOf then finds only the first of them.
                columns.add(meta.getColumnName(i).toLowerCase());
            }

            while (rs.next()) {
                List row = new ArrayList();

                for (int i = 1; i <= columnCount; ++i) {
                    // Each cell goes through getValue, so numbers, dates and strings are already
                    // normalized when they are stored.
                    row.add(this.getValue(rs, i));
                }

                rows.add(row);
            }

            result.put(new String(COLUMNS_KEY), columns);
            result.put(new String(ROWS_KEY), rows);
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }

        return result;
    }

    /**
     * Finds the column's position in COLUMNS_KEY by exact match, then reads that position from the
     * row. A missing column returns null without touching the rows, so it looks the same as a NULL
     * cell. With a present column, an out-of-range rowIndex throws IndexOutOfBoundsException.
     */
    public Object getRecordValue(HashMap queryResult, int rowIndex, String columnName) {
        List columns = (List)queryResult.get(new String(COLUMNS_KEY));
        int columnIndex = columns.indexOf(columnName);
        if (columnIndex >= 0) {
            List row = (List)((List)queryResult.get(new String(ROWS_KEY))).get(rowIndex);
            return row.get(columnIndex);
        } else {
            return null;
        }
    }

    /**
     * Returns null for a SQL NULL. Otherwise it converts the cell according to the column's JDBC
     * type: numbers become Integer or Double, character types become String, date and time become
     * formatted text, timestamps become their toString form, and other types are kept as getObject
     * returned them.
     */
    public Object getValue(ResultSet rs, int columnIndex) throws SQLException {
        Object value = rs.getObject(columnIndex);
        if (value != null) {
            int type = rs.getMetaData().getColumnType(columnIndex);
            double number;
            switch(type) {
                case Types.BIT:
                case Types.TINYINT:
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    // Every numeric type is read as a double, so integers beyond 2^53 can lose low
                    // digits before the conversion below.
                    number = rs.getDouble(columnIndex);

                    // Whole numbers become Integer, others stay Double.
                    try {
                        // The cast truncates toward zero and clamps out-of-range values. 3.0 gives
                        // 3, which compares equal, so the value becomes Integer 3. 2.5 gives 2,
                        // which is unequal, so it stays Double 2.5. 3e9 clamps to
                        // Integer.MAX_VALUE, which is unequal, so it stays Double and prints as
                        // 3.0E9.
                        int intValue = (int) number;
                        // new BigDecimal takes the double's exact binary value, and compareTo
                        // ignores scale, so only true whole numbers compare equal. NaN or infinity
                        // makes this constructor throw NumberFormatException, which the catch
                        // turns into the plain Double.
                        BigDecimal bd = new BigDecimal(number);
                        BigDecimal bdInt = new BigDecimal(intValue);
                        int cmp = bd.compareTo(bdInt);
                        if (cmp == 0) {
                            value = intValue;
                        } else {
                            value = number;
                        }
                    } catch (Exception e) {
                        value = number;
                    }
                    break;
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    value = rs.getString(columnIndex);
                    break;
                case Types.DATE:
                case Types.TIME:
                    // DATE and TIME cells are read as a timestamp and formatted by getStr in the
                    // default time zone. For a TIME cell, the date part is whatever the driver
                    // supplies.
                    Timestamp ts = rs.getTimestamp(columnIndex);
                    Date date = new Date(ts.getTime());
                    value = getStr(date);
                    break;
                case Types.TIMESTAMP:
                    Timestamp ts1 = rs.getTimestamp(columnIndex);
                    // Timestamp.toString gives the JDBC escape form with fractional seconds, so
                    // timestamp columns are formatted differently from DATE columns.
                    value = ts1.toString();
                    break;
                // Other types keep the getObject result, and String.valueOf later uses its
                // toString.
                default:
                    break;
            }
        }

        return value;
    }

    /**
     * Returns null for null. Otherwise it formats with DATE_PATTERN in the default time zone. A
     * new formatter is made for each call, so no SimpleDateFormat state is shared between calls.
     */
    public static String getStr(Date date) {
        if (date == null) {
            return null;
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat(new String(DATE_PATTERN));
            return formatter.format(date);
        }
    }

    /**
     * Returns true for null, for text equal to the string built from EMPTY_BYTES, and for
     * NULL_MARKER or NULL_MARKER_ALT ignoring case. getSyncDataXml uses it through isNotNull both
     * for the id parameters and for the built SQL strings.
     */
    public static boolean isNull(String text) {
        if (text != null && !text.equals(new String(EMPTY_BYTES))) {
            if (text.equalsIgnoreCase(new String(NULL_MARKER))) {
                return true;
            } else {
                return text.equalsIgnoreCase(new String(NULL_MARKER_ALT));
            }
        } else {
            return true;
        }
    }

    /**
     * Used to decide which ids are present and whether a dataset or resource query text was built.
     */
    public static boolean isNotNull(String text) {
        return !isNull(text);
    }
}
