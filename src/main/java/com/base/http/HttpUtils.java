/*
 * Calls a module, service and method and returns the result as a ParaMap. It goes over HTTP to the
 * configured API URL, or, when that setting equals localjvm, in-process through BaseFilter's
 * reflection lookup. rollback always uses HTTP, addresses the method name followed by the rollback
 * string and sends the DTBean's map.
 */
package com.base.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.base.dt.DTBean;
import com.base.dt.DTUtils;
import com.base.service.BaseService;
import com.base.utils.DateUtils;
import com.base.utils.ParaMap;
import com.base.web.AppConfig;
import com.base.web.filter.BaseFilter;

import java.lang.reflect.Method;

public class HttpUtils {

    private final static byte[] TIMESTAMP_KEY    = {116, 115};
    private final static byte[] FLAG_SUFFIX      = {61, 49};
    private final static byte[] AMP              = {38};
    private final static byte[] PARAM_METHOD     =
            {38, 109, 101, 116, 104, 111, 100, 61};
    private final static byte[] PARAM_SERVICE_PREFIX =
            {38, 115, 101, 114, 118, 105, 99, 101, 61};
    private final static byte[] MODULE_PARAM     =
            {109, 111, 100, 117, 108, 101, 61};
    private final static byte[] DATA_PATH        =
            {47, 100, 97, 116, 97, 63};
    private final static byte[] SLASH            = {47};
    private final static byte[] KEY_SYSTEM       =
            {115, 121, 115, 116, 101, 109};
    private final static byte[] KEY_METHOD       =
            {109, 101, 116, 104, 111, 100};
    private final static byte[] KEY_SERVICE      =
            {115, 101, 114, 118, 105, 99, 101};
    private final static byte[] KEY_MODULE       =
            {109, 111, 100, 117, 108, 101};

    private final static byte[] API_URL_CONFIG   =
            {97, 112, 105, 95, 117, 114, 108};
    private static final byte[] ROLLBACK_SUFFIX  =
            {82, 111, 108, 108, 98, 97, 99, 107};

    private static final byte[]
                                     LOCALHOST        = {108, 111, 99, 97, 108, 104, 111, 115, 116};

    public static String localjvm             = new String(LOCALHOST);
    public static String rollback = new String(ROLLBACK_SUFFIX);

    public static ParaMap getData(ParaMap in) throws Exception {

        ParaMap res = new ParaMap();
        String url = AppConfig.getStringPro(new String(API_URL_CONFIG));

        // a remote api url is called over HTTP, the local JVM marker invokes the service directly
        if (!localjvm.equals(url)) {
            String module =
                    in.getString(new String(KEY_MODULE));
            String service =
                    in.getString(new String(KEY_SERVICE));
            String method =
                    in.getString(new String(KEY_METHOD));
            String system =
                    in.getString(new String(KEY_SYSTEM));

            // Values are concatenated as given, so they must already be valid in a URL. The system
            // follows SLASH and precedes DATA_PATH, then come the module, service and method
            // parameters.
            url += new String(SLASH) + system + new String(DATA_PATH);

            url += new String(MODULE_PARAM) + module;
            url += new String(PARAM_SERVICE_PREFIX) + service;
            url += new String(PARAM_METHOD) + method;
            // Adds a parameter named DTUtils.flag, the key DTClient.validDt reads on the receiving
            // side.
            url += new String(AMP) + DTUtils.flag +
                    new String(FLAG_SUFFIX);

            // in is passed as the header carrier, so its nested headers are sent and the response
            // headers are written back into in.
            String        data = HttpManager.getDataString(url, in);
            JSONObject json = JSON.parseObject(data);
            res.putAll(json);
        } else {
            // The service object and Method both come from BaseFilter for the same in; an
            // exception thrown inside the service reaches the caller wrapped by Method.invoke.
            BaseService controller = BaseFilter.getServiceInstance(in);
            Method      m          = BaseFilter.getMethod(in);
            res = (ParaMap) m.invoke(controller, in);
            // Only the in-process path adds the TIMESTAMP_KEY entry.
            res.put(new String(TIMESTAMP_KEY), DateUtils.nowTime());
        }
        return res;
    }

    public static ParaMap rollback(DTBean dt) throws Exception {

        String url = AppConfig.getStringPro(new String(API_URL_CONFIG));

        url += new String(SLASH) + dt.system + new String(DATA_PATH);
        url += new String(MODULE_PARAM) + dt.module;
        url += new String(PARAM_SERVICE_PREFIX) + dt.service;
        // The method name gets the rollback string as a suffix, so a method m is called as m
        // followed by rollback, and no flag parameter is added.
        url += new String(PARAM_METHOD) + dt.method + rollback;

        String        data = HttpManager.getDataString(url, dt.map);
        JSONObject json = JSON.parseObject(data);
        ParaMap   res  = new ParaMap();
        res.putAll(json);
        return res;
    }

}
