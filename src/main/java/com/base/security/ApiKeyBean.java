package com.base.security;

/** One application's API key record, filled by ApiUtils.notify. */
public class ApiKeyBean {

	public String id;
	public String comId;
	public String clientType;
	public String appId;
	public String secretKey;
	public String sourceIp;
	public String memo;
	public String creator;
}
