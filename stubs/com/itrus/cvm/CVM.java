// Stand-in for iTrus' CVM: checks a certificate against the supported CAs, its validity, and the CRL at its
// CRL distribution point. Codes: 0 valid, 1 expired, 2 revoked, 6 revoked and expired, 3 issuer not supported,
// 4 signature of a supported issuer's name does not verify, 5 no CRL, -1 no supported CA.
package com.itrus.cvm;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class CVM {
	private static final Set<X509Certificate> supportCAs = new LinkedHashSet<>();

	/** Adds the CA certificate in that PEM or DER file; false when it can't be read. */
	public static synchronized boolean addSupportCA(String caFileName) {
		try (InputStream in = new FileInputStream(caFileName)) {
			return supportCAs.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
		} catch (Exception e) {
			return false;
		}
	}

	public static synchronized int verifyCertificate(com.itrus.cert.X509Certificate certificate) {
		if (supportCAs.isEmpty()) {
			return -1;
		}
		X509Certificate cert = certificate.getCertificate();
		boolean named = false;
		for (X509Certificate ca : supportCAs) {
			if (!ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				continue;
			}
			named = true;
			try {
				cert.verify(ca.getPublicKey());
			} catch (Exception e) {
				continue;
			}
			X509CRL crl = crl(cert, ca.getPublicKey());
			if (crl == null) {
				return 5;
			}
			boolean expired = cert.getNotAfter().getTime() < System.currentTimeMillis();
			return crl.isRevoked(cert) ? (expired ? 6 : 2) : (expired ? 1 : 0);
		}
		return named ? 4 : 3;
	}

	/** The CRL at the certificate's first CRL distribution point, signed with the CA's key; null when there is none. */
	private static X509CRL crl(X509Certificate cert, PublicKey caKey) {
		try {
			CRLDistPoint points = CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(
					cert.getExtensionValue(Extension.cRLDistributionPoints.getId())));
			GeneralNames names = (GeneralNames) points.getDistributionPoints()[0].getDistributionPoint().getName();
			try (InputStream in = new URL(names.getNames()[0].getName().toString()).openStream()) {
				X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
				crl.verify(caKey);
				return crl;
			}
		} catch (Exception e) {
			return null;
		}
	}
}
