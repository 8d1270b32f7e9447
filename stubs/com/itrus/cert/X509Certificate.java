// Stand-in for iTrus' crypto API: a certificate and its subject's items.
package com.itrus.cert;

import org.bouncycastle.asn1.x500.X500Name;

public class X509Certificate {
	private final java.security.cert.X509Certificate cert;

	private X509Certificate(java.security.cert.X509Certificate cert) {
		this.cert = cert;
	}

	public static X509Certificate getInstance(java.security.cert.X509Certificate cert) {
		return new X509Certificate(cert);
	}

	public java.security.cert.X509Certificate getCertificate() {
		return cert;
	}

	public Names getSubjectNames() {
		return new Names(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()));
	}
}
