// Stand-in for iTrus' crypto API: the signer's certificate and the data of a verified PKCS#7 signature.
package com.itrus.svm;

import java.security.cert.X509Certificate;

public class SignerAndEncryptedDigest {
	private final X509Certificate signer;
	private final byte[] oriData;

	public SignerAndEncryptedDigest(X509Certificate signer, byte[] oriData) {
		this.signer = signer;
		this.oriData = oriData;
	}

	public X509Certificate getSigner() {
		return signer;
	}

	public byte[] getOriData() {
		return oriData;
	}
}
