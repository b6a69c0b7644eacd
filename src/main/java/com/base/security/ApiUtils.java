/*
 * Keeps an in-memory list of API key records and, for each request thread, the secret key chosen
 * for that caller's app id. notify replaces the whole list from a ParaMap result set, and find and
 * initSecretKey read that same list. initSecretKey must run on a thread before getSecretKey,
 * because the key is held in a ThreadLocal. When a request carries no app id, the secret comes
 * from application configuration instead.
 */
package com.base.security;

import com.base.utils.ParaMap;
import com.base.utils.StrUtils;
import com.base.web.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * API安全工具
 */
public class ApiUtils {

    /**
     * NOT_FOUND_SUFFIX goes after the app id and ERROR_PREFIX before it, in the exception thrown
     * when no record yields a secret.
     */
    private static final byte[] NOT_FOUND_SUFFIX = {93, -25, -89, -127, -23, -110, -91, -23, -99, -98, -26, -77, -107, 33};

    private static final byte[] ERROR_PREFIX = {91};

    private static final byte[] NO_KEYS_MESSAGE = {107, 101, 121, 76, 105, 115, 116, -28, -72, -70, -25, -87, -70, -17, -68, -127};

    /**
     * Name of the property read through AppConfig when the request has no app id.
     */
    private static final byte[] SECRET_CONFIG_KEY = {109, 100, 53, 75, 101, 121};

    private static final byte[] EMPTY = {};

    private static final byte[] APP_ID_PARAM_KEY = {97, 112, 112, 73, 100};

    private static final byte[] CREATOR_KEY = {99, 114, 101, 97, 116, 111, 114};

    private static final byte[] MEMO_KEY = {109, 101, 109, 111};

    private static final byte[] SOURCE_IP_KEY = {58, 12, 21, 1, 56, 88, 71, 109};

    private static final byte[] SECRET_KEY_KEY = {115, 101, 99, 114, 101, 116, 107, 101, 121};

    private static final byte[] APP_ID_RECORD_KEY = {97, 112, 112, 105, 100};

    private static final byte[] CLIENT_TYPE_KEY = {99, 108, 105, 101, 110, 116, 116, 121, 112, 101};

    private static final byte[] COM_ID_KEY = {99, 111, 109, 105, 100};

    private static final byte[] ID_KEY = {105, 100};

    /**
     * Each thread sees only its own value. A thread that returned early from initSecretKey keeps
     * whatever it set earlier, or null if it never set anything.
     */
    private static ThreadLocal<String> secretKeyHolder = new ThreadLocal<String>();

    /**
     * notify replaces this list as a whole instead of changing it, so a loop already iterating the
     * old list is not disturbed by a reload.
     */
    private static List<ApiKeyBean> apiKeys = new ArrayList<ApiKeyBean>();

    /**
     * Builds one ApiKeyBean per record, copying each column by name. A null or empty result leaves
     * the current list untouched, so this method never clears the keys.
     */
    public static void notify(ParaMap apiKeyList) {
        if (apiKeyList != null && apiKeyList.getRecordCount() > 0) {
            List<ApiKeyBean> apiKeyBeans = new ArrayList<ApiKeyBean>();
            int recordCount = apiKeyList.getRecordCount();
            for (int i = 0; i < recordCount; i++) {
                ApiKeyBean apiKeyBean = new ApiKeyBean();
                apiKeyBean.id = apiKeyList.getRecordString(i, new String(ID_KEY));
                apiKeyBean.comId = apiKeyList.getRecordString(i, new String(COM_ID_KEY));
                apiKeyBean.clientType = apiKeyList.getRecordString(i, new String(CLIENT_TYPE_KEY));
                apiKeyBean.appId = apiKeyList.getRecordString(i, new String(APP_ID_RECORD_KEY));
                apiKeyBean.secretKey = apiKeyList.getRecordString(i, new String(SECRET_KEY_KEY));
                apiKeyBean.sourceIp = apiKeyList.getRecordString(i, new String(SOURCE_IP_KEY));
                apiKeyBean.memo = apiKeyList.getRecordString(i, new String(MEMO_KEY));
                apiKeyBean.creator = apiKeyList.getRecordString(i, new String(CREATOR_KEY));
                apiKeyBeans.add(apiKeyBean);
            }
            // The swap happens only after every record has been read, so a failure inside the loop
            // leaves the previous list in place.
            apiKeys = apiKeyBeans;
        }
    }

    /**
     * With an app id, this returns without setting anything outside release mode. In release mode
     * it needs a non-empty key list, takes the matching record's secret, and throws if that gives
     * nothing. Without an app id, the configured secret is used.
     */
    public static void initSecretKey(ParaMap paramMap) throws Exception {
        String appId = paramMap.getString(new String(APP_ID_PARAM_KEY));
        String secretKey = new String(EMPTY);
        if (!StrUtils.isNull(appId)) {
            if (!AppConfig.release()) {
                return;
            }
            boolean keyListNull= (apiKeys == null || apiKeys.size() == 0);
            if(keyListNull){
                throw new Exception(new String(NO_KEYS_MESSAGE));
            }
            // The first match wins, so later records with the same app id are never reached.
            for(ApiKeyBean item : apiKeys){
                if(appId.equals(item.appId)){
                    secretKey=item.secretKey;
                    break;
                }
            }
            // secretKey starts empty, so this check fires both when nothing matched and when the
            // matched record's secret counts as null to StrUtils.isNull.
            if (StrUtils.isNull(secretKey)) {
                throw new Exception(new String(ERROR_PREFIX) + appId + new String(NOT_FOUND_SUFFIX));
            }
        } else {
            secretKey = AppConfig.getStringPro(new String(SECRET_CONFIG_KEY));
        }
        secretKeyHolder.set(secretKey);
    }

    /**
     * Linear scan that returns the first record whose appId equals the argument, or null if none
     * does. The argument must not be null, because equals is called on it.
     */
    public static ApiKeyBean find(String appId){
        for(ApiKeyBean item : apiKeys){
            if(appId.equals(item.appId)){
                return item;
            }
        }
        return null;
    }

    public static String getSecretKey() {
        return secretKeyHolder.get();
    }

    /**
     * The main thread has not called initSecretKey here, so this prints null.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(ApiUtils.getSecretKey());
    }
}
