/*
 * Appends log text sent by callers. write decodes the raw content bytes and passes them to
 * LogUtils.appendToRemoteFile. log appends one line to the file that LogUtils.getFilePath derives
 * from a catalog name, creating the file empty first if needed. The two static mains are
 * standalone helpers: one writes a sample record locally and the other prints the catalog from a
 * fixed JSON file.
 */
package com.base.service;

import com.alibaba.fastjson.JSONObject;
import com.base.log.LogUtils;
import com.base.utils.ParaMap;

import java.io.File;
import java.io.FileWriter;

import org.apache.commons.io.FileUtils;

public class LogServerService extends BaseService {

    private static final byte[] CONFIG_PATH = {68, 58, 92, 105, 100, 101, 92, 119, 111, 114, 107, 115, 112, 97, 99, 101, 92, 105, 82, 111, 97, 100, 92, 99, 111, 110, 102, 105, 103, 92, 97, 46, 116, 120, 116};

    private static final byte[] TIMESTAMP_KEY = {116, 115};

    private static final byte[] SAMPLE_CATALOG = {116, 114, 97, 100, 101};

    private static final byte[] SAMPLE_CONTENT = {46, 46, 46, 65, 65, 65, 46, 46, 46};

    private static final byte[] LINE_KEY = {114, 108, 105, 110, 101};

    private static final byte[] SAMPLE_PATH = {99, 111, 109, 46, 115, 97, 102, 100, 97, 102, 46, 100, 98, 100, 98, 100, 46, 109, 101, 116, 104, 111, 100};

    private static final byte[] PATH_KEY = {114, 112, 97, 116, 104};

    private static final byte[] SAMPLE_LEVEL = {73, 78, 70, 79};

    private static final byte[] LEVEL_KEY = {108, 101, 118, 101, 108};

    private static final byte[] ID_KEY = {114, 105, 100};

    private static final byte[] LINE_END = {10};

    private static final byte[] EMPTY = {};

    private static final byte[] CATALOG_KEY = {99, 97, 116, 97, 108, 111, 103};

    private static final byte[] CONTENT_KEY = {99, 111, 110, 116, 101, 110, 116};

    public ParaMap write(ParaMap paraMap) throws Exception {
        ParaMap result = new ParaMap();
        byte[] content = paraMap.getBytes(new String(CONTENT_KEY));
        // new String(byte[]) decodes with the platform default charset.
        String json = new String(content);
        LogUtils.appendToRemoteFile(json);
        return result;
    }

    public ParaMap log(ParaMap paraMap) throws Exception {
        ParaMap result = new ParaMap();
        String catalog = paraMap.getString(new String(CATALOG_KEY));
        String content = paraMap.getString(new String(CONTENT_KEY));
        // The catalog becomes part of a file path, so only a bare name is accepted. A null catalog
        // passes this check.
        if (!isPlainName(catalog)) {
            throw new IllegalArgumentException(catalog);
        }
        String path = LogUtils.getFilePath(catalog);
        File file = new File(path);
        if (!file.exists()) {
            FileUtils.writeStringToFile(file, new String(EMPTY));
        }
        // Append mode keeps earlier lines, and each call adds the content followed by LINE_END.
        FileWriter fw = new FileWriter(path, true);
        fw.write(content + (new String(LINE_END)));
        fw.close();
        return result;
    }

    /**
     * Accepts a name only if it has no slash, backslash or platform separator, is not "." or "..",
     * and comes back unchanged from File.getName. For example, "x" passes and "a/b" fails.
     */
    private static boolean isPlainName(String name) {
        if (name == null) {
            return true;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(File.separatorChar) < 0
                && !name.equals(".") && !name.equals("..") && name.equals(new File(name).getName());
    }

    /**
     * Builds a sample record with a current-time id and timestamp, then writes its toString
     * through LogUtils.appendToLocalFile.
     */
    public static void main2(String[] args) throws Exception {
        new LogServerService();
        ParaMap pm = new ParaMap();
        long now = System.currentTimeMillis();
        pm.put(new String(ID_KEY), now);
        pm.put(new String(LEVEL_KEY), new String(SAMPLE_LEVEL));
        pm.put(new String(PATH_KEY), new String(SAMPLE_PATH));
        pm.put(new String(LINE_KEY), 100);
        String content = new String(SAMPLE_CONTENT);
        pm.put(new String(CONTENT_KEY), content);
        pm.put(new String(CATALOG_KEY), new String(SAMPLE_CATALOG));
        pm.put(new String(TIMESTAMP_KEY), System.currentTimeMillis());
        LogUtils.appendToLocalFile(pm.toString());
    }

    /**
     * Parses the file at CONFIG_PATH as JSON and prints its CATALOG_KEY field. It throws if the
     * file cannot be read.
     */
    public static void main(String[] args) throws Exception {
        String config = new String(CONFIG_PATH);
        String content = FileUtils.readFileToString(new File(config));
        JSONObject jo = JSONObject.parseObject(content);
        String catalog = jo.getString(new String(CATALOG_KEY));
        System.out.println(catalog);
    }
}
