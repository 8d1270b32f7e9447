package com.mirevel.ra.ws;

import static mirevel.engine.context.Etf.getChildValue;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.topca.ra.server.RaServer;

class TdRaAndCaWsUtilTest {
	@BeforeAll
	static void startRa() throws Exception {
		RaServer.main(new String[0]);
	}

	static X509Certificate cert(String base64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
	}

	static X509CRL crl(String type) throws Exception {
		// The type is crl or deltaCRL. The basic decoder below rejects line breaks, so this
		// expects the CRL as one unbroken Base64 string.
		assertEquals(0, TdRaAndCaWsUtil.CertDownDelCRLITrusRaWs(type));
		return (X509CRL) CertificateFactory.getInstance("X.509")
				.generateCRL(new ByteArrayInputStream(Base64.getDecoder().decode(getChildValue("crlBuf"))));
	}

	/** Applies for a certificate from a CSR made here; gives its serial. */
	static String apply(String name) throws Exception {
		String csr = new PfxCertStoreUtil().generateCSR("SHA256WithRSA", 2048, name);
		assertEquals(0, TdRaAndCaWsUtil.CertApplyITrusRaWs(name, name + "@example.com", csr));
		// The serial, as uppercase hex, comes back under the key DN.
		return getChildValue("DN");
	}

	@Test
	void applyIssuesCertificateForTheUser() throws Exception {
		String serial = apply("alice");
		X509Certificate cert = cert(getChildValue("certSignBuf"));
		assertEquals(serial, cert.getSerialNumber().toString(16).toUpperCase());
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=alice"));
		// The CSR names only CN, so O=Mirevel must be added to the subject on the way to the CA.
		assertTrue(cert.getSubjectX500Principal().getName().contains("O=Mirevel"));
		assertFalse(getChildValue("CERTSIGNBUFP7").isEmpty());
		assertEquals("", getChildValue("certKmcBuf"));
	}

	@Test
	void applyComWritesPfxAndPem() throws Exception {
		assertEquals(0, TdRaAndCaWsUtil.CertApplyComITrusRaWs("bob", "bob@example.com", "target/bob.pfx", "secret",
				"target/bob.pem"));
		KeyStore pfx = KeyStore.getInstance("PKCS12");
		pfx.load(new FileInputStream("target/bob.pfx"), "secret".toCharArray());
		X509Certificate cert = (X509Certificate) pfx.getCertificate("bob");
		PrivateKey key = (PrivateKey) pfx.getKey("bob", "secret".toCharArray());
		assertEquals(((java.security.interfaces.RSAPublicKey) cert.getPublicKey()).getModulus(),
				((java.security.interfaces.RSAPrivateKey) key).getModulus());
		assertEquals(Files.readString(Paths.get("target/bob.pem")), getChildValue("CertContext"));
		assertEquals(cert, cert(getChildValue("CertContext").replaceAll("-----[A-Z ]+-----", "")));
		// The missing parent directory makes the PKCS#12 write fail, and the call gives -1.
		assertEquals(-1, TdRaAndCaWsUtil.CertApplyComITrusRaWs("bob", "bob@example.com", "target/nodir/bob.pfx",
				"secret", "target/nodir/bob.pem"));
	}

	@Test
	void queryGivesStatusValidityAndDates() throws Exception {
		String serial = apply("carol");
		String certSignBuf = getChildValue("certSignBuf");
		assertEquals(0, TdRaAndCaWsUtil.CertQueryITrusRaWs(serial));
		assertEquals(certSignBuf, getChildValue("certSignBuf"));
		assertEquals("VALID", getChildValue("CertStatus"));
		assertEquals("360", getChildValue("CertOverrideValidity"));
		X509Certificate cert = cert(certSignBuf);
		assertEquals(String.format("%tF %<tT", cert.getNotBefore()), getChildValue("CertNotBefore"));
		assertEquals(String.format("%tF %<tT", cert.getNotAfter()), getChildValue("CertNotAfter"));
	}

	@Test
	void revokeMarksCertificateAndListsItInCrl() throws Exception {
		String serial = apply("dave");
		assertEquals(0, TdRaAndCaWsUtil.CertRevokeITrusRaWs(serial, "1"));
		assertEquals(0, TdRaAndCaWsUtil.CertQueryITrusRaWs(serial));
		assertEquals("REVOKE", getChildValue("CertStatus"));
		assertNotNull(crl("crl").getRevokedCertificate(new java.math.BigInteger(serial, 16)));
	}

	@Test
	void deltaCrlListsOnlyRevokedSinceFullCrl() throws Exception {
		String before = apply("erin");
		assertEquals(0, TdRaAndCaWsUtil.CertRevokeITrusRaWs(before, "1"));
		// Fetching the full CRL here sets the baseline, so erin's earlier revocation is left out
		// of the next delta.
		X509CRL full = crl("crl");
		String after = apply("frank");
		assertEquals(0, TdRaAndCaWsUtil.CertRevokeITrusRaWs(after, "1"));
		X509CRL delta = crl("deltaCRL");
		assertNotNull(delta.getExtensionValue(Extension.deltaCRLIndicator.getId()));
		assertNotNull(delta.getRevokedCertificate(new java.math.BigInteger(after, 16)));
		assertNull(delta.getRevokedCertificate(new java.math.BigInteger(before, 16)));
		assertNotNull(full.getRevokedCertificate(new java.math.BigInteger(before, 16)));
	}

	@Test
	void renewIssuesNewCertificateForNewKey() throws Exception {
		String oldSerial = apply("grace");
		PfxCertStoreUtil csr = new PfxCertStoreUtil();
		String req = csr.generateCSR("SHA256WithRSA", 2048, "grace");
		assertEquals(0, TdRaAndCaWsUtil.CertReNewITrusRaWs("grace", getChildValue("certSignBuf"), null, req));
		assertNotEquals(oldSerial, getChildValue("DN"));
		X509Certificate cert = cert(getChildValue("CertContext"));
		// The new certificate carries the key from the new request, not the old one.
		assertEquals(csr.kp.getPublic(), cert.getPublicKey());
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=grace"));
		// An extra character makes the certificate match none that was issued, so renewal fails
		// with -1.
		assertEquals(-1, TdRaAndCaWsUtil.CertReNewITrusRaWs("grace", getChildValue("certSignBuf") + "A", null, req));
	}

	@Test
	void verifySignatureChecksDataAndCertificate() throws Exception {
		assertEquals(0, TdRaAndCaWsUtil.CertApplyComITrusRaWs("heidi", "heidi@example.com", "target/heidi.pfx",
				"secret", "target/heidi.pem"));
		String serial = getChildValue("DN");
		KeyStore pfx = KeyStore.getInstance("PKCS12");
		pfx.load(new FileInputStream("target/heidi.pfx"), "secret".toCharArray());
		X509Certificate cert = (X509Certificate) pfx.getCertificate("heidi");
		CMSSignedDataGenerator p7 = new CMSSignedDataGenerator();
		p7.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
				(PrivateKey) pfx.getKey("heidi", "secret".toCharArray()), cert));
		p7.addCertificates(new JcaCertStore(List.of(cert)));
		// generate without encapsulation gives a detached signature, so the verifier has to be
		// given the data; the signer's certificate is carried inside it.
		String signed = Base64.getEncoder()
				.encodeToString(p7.generate(new CMSProcessableByteArray("\u8f6c\u8d26 100".getBytes("UTF-8"))).getEncoded());

		assertEquals(0, TdRaAndCaWsUtil.verifySignatureWs("\u8f6c\u8d26 100", signed));
		// Different data gives 1 and empty data gives 3, so each case has its own code.
		assertEquals(1, TdRaAndCaWsUtil.verifySignatureWs("\u8f6c\u8d26 900", signed));
		assertEquals(3, TdRaAndCaWsUtil.verifySignatureWs("", signed));
		assertEquals(0, TdRaAndCaWsUtil.CertRevokeITrusRaWs(serial, "1"));
		// The signature still matches the data, but once the certificate is revoked the result
		// becomes 2.
		assertEquals(2, TdRaAndCaWsUtil.verifySignatureWs("\u8f6c\u8d26 100", signed));
	}

	@Test
	void errorPaths() throws Exception {
		// An empty name gives code 1, unlike the -1 of a request the RA turns down on the next
		// call.
		assertEquals(1, TdRaAndCaWsUtil.CertApplyITrusRaWs("", "x@example.com", "MIIB"));
		assertEquals(-1, TdRaAndCaWsUtil.CertApplyITrusRaWs("x", "x@example.com", "bm90IGEgQ1NS"));
		assertEquals(1, TdRaAndCaWsUtil.CertQueryITrusRaWs("0BADC0DE"));
		assertEquals(-1, TdRaAndCaWsUtil.CertRevokeITrusRaWs("0BADC0DE", "1"));
	}
}
