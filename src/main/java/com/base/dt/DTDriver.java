/*
 * Records, per ThreadUtils.id(), the DTBeans added during a unit of work, so rollback can replay
 * each through HttpUtils.rollback in insertion order and then drop them.
 */
package com.base.dt;

import com.base.http.HttpUtils;
import com.base.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DTDriver {

    private static Map<Long, List<DTBean>> beansByThread = new Hashtable<Long, List<DTBean>>();

    public static void addDTBean(DTBean dt) {
        List<DTBean> beans = beansByThread.get(ThreadUtils.id());
        if (beans == null) {
            beans = new ArrayList<DTBean>();
            beansByThread.put(ThreadUtils.id(), beans);
        }
        beans.add(dt);
    }

    /**
     * If any HttpUtils.rollback call throws, clear is not reached and the list stays registered
     * for this id.
     */
    public static void rollback() throws Exception {
        List<DTBean> beans = beansByThread.get(ThreadUtils.id());
        if (beans == null) {
            return;
        }
        for (DTBean dt : beans) {
            HttpUtils.rollback(dt);
        }
        clear();
    }

    public static void clear() {
        beansByThread.remove(ThreadUtils.id());
    }
}
