// Stand-in for iTrus' crypto API: verifies a PKCS#7 SignedData over the given data with BouncyCastle,
// with the signer's certificate that it carries.
package com.itrus.cryptorole.bc;

import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import com.itrus.cryptorole.SignatureVerifyException;
import com.itrus.svm.SignerAndEncryptedDigest;

public class RecipientBcImpl {
	public SignerAndEncryptedDigest verifyAndParsePkcs7(byte[] oriData, byte[] pkcs7) throws Exception {
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(oriData), pkcs7);
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		@SuppressWarnings("unchecked")
		X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID())
				.iterator().next();
		try {
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
				throw new SignatureVerifyException("signature does not match the data");
			}
		} catch (CMSException e) {
			throw new SignatureVerifyException(e.getMessage());
		}
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
		return new SignerAndEncryptedDigest(cert, oriData);
	}
}
