/*
 * Plain holder for the target and parameters that HttpUtils.rollback sends.
 */
package com.base.dt;

import com.base.utils.ParaMap;

public class DTBean {

    public String module;
    public String service;
    public String method;
    public String system;

    public ParaMap map;

}
