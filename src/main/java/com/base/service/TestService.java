/*
 * Two diagnostic service calls. t1 returns the current time and the filesystem path of the web
 * root. t2 waits, then empties a static Map field of ResourceUtils named in the request.
 */
package com.base.service;

import com.base.utils.ClazzUtils;
import com.base.utils.ParaMap;
import com.base.web.ResourceUtils;

import java.util.Map;

public class TestService extends BaseService {

    private static final byte[] FIELD_NAME_KEY = {102};

    private static final byte[] CLASS_NAME_KEY = {99};

    private static final byte[] ROOT_PATH = {47};
    
    private static final byte[] CONTEXT_KEY = {99, 111, 110, 116, 101, 120, 116};

    public ParaMap t1(ParaMap paraMap) throws Exception {
        ParaMap result = new ParaMap();
        result.put(new String(TIMESTAMP_KEY), System.currentTimeMillis());
        // Needs the request to have been set on the service; getRealPath maps the web root to its
        // location on disk.
        result.put(new String(CONTEXT_KEY), getRequest().getRealPath(new String(ROOT_PATH)));
        return result;
    }
    
    private static final byte[] TIMESTAMP_KEY = {116, 115};

    public ParaMap t2(ParaMap paraMap) throws Exception {
        ParaMap result = new ParaMap();
        // Blocks the calling thread for 100000 ms (100 seconds) before doing anything else.
        Thread.sleep(100000);
        String className = paraMap.getString(new String(CLASS_NAME_KEY));
        String fieldName = paraMap.getString(new String(FIELD_NAME_KEY));
        Class clz = Class.forName(className);
        // only the resource caches may be cleared
        if (clz != ResourceUtils.class)
            throw new IllegalAccessException(className);
        // The field must hold a Map or the cast throws ClassCastException. Clearing it empties
        // that cache for every user of ResourceUtils.
        Object value = ClazzUtils.getClassField(clz, fieldName);
        Map cache = (Map) value;
        cache.clear();
        return result;
    }

}
