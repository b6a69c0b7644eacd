/*
 * Implements X509TrustManager by forwarding every check, and the issuer query, to the platform's
 * default X509 trust manager, which defaultTrustManager() looks up afresh on each call.
 */
package com.base.weixin.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MyX509TrustManager implements X509TrustManager {

	// 检查客户端证书
	@Override
	public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
		defaultTrustManager().checkClientTrusted(x509Certificates, s);
	}

	// 检查服务器端证书
	@Override
	public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
		defaultTrustManager().checkServerTrusted(x509Certificates, s);
	}

	// 返回受信任的X509证书数组
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		try {
			// If no default manager can be obtained, this returns an empty issuer array instead of
			// throwing, since getAcceptedIssuers cannot declare CertificateException.
			return defaultTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			return new X509Certificate[0];
		}
	}

	// 取得系统默认的证书校验器
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JSSE default trust store. The first
			// X509TrustManager the factory returns is used, and a failure to initialise or to find
			// one is reported as CertificateException.
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager");
	}

}
