/*
 * Abstract base that gives each service the current HTTP request, session and response through
 * plain setters, a logger named after the concrete subclass, and an AppLoader rooted at the jars
 * directory from AppConfig. Methods that read these, such as SecurityCodeService.getCode with the
 * session, need the setters called first.
 */
package com.base.service;

import com.base.utils.AppLoader;
import com.base.utils.FileRoot;
import com.base.utils.StrUtils;
import com.base.web.AppConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public abstract class BaseService {

    public Logger log = Logger.getLogger(getClass());

    private static final byte[] CLIENT_IP_HEADER = {88, 45, 82, 101, 97, 108, 45, 73, 80};

    private HttpServletRequest request;

    private HttpSession session;

    private HttpServletResponse response;

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpSession getSession() {
        return session;
    }

    public void setSession(HttpSession session) {
        this.session = session;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    /**
     * Returns the empty string when no request is set. Otherwise it returns the CLIENT_IP_HEADER
     * value, falling back to getRemoteAddr when StrUtils.isNull treats the header as empty.
     */
    public String getRemoteIp() {
        String remoteIp = new String(EMPTY);
        if (request != null) {
            remoteIp = request.getHeader(new String(CLIENT_IP_HEADER));
            if (StrUtils.isNull(remoteIp)) {
                remoteIp = request.getRemoteAddr();
            }
        }
        return remoteIp;
    }

    private static final byte[] EMPTY = {};

    /**
     * Created per instance when the service is constructed, so every service object resolves the
     * jars path at that point.
     */
    public AppLoader appLoader = new AppLoader(AppConfig.getFile(FileRoot.jars).getAbsolutePath());
}
