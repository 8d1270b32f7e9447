/*
 * Makes an RSA key pair, kept in the public field kp, and a Base64 PKCS#10 request naming only a
 * CN. Once a CA has issued a certificate for that request, generatePkcs12 stores the private key
 * and the certificate in a password-protected PKCS#12 file, and the certificate alone in a PEM
 * file. The kp passed to generatePkcs12 must be the pair whose public key the certificate holds.
 */
package com.mirevel.ra.ws;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import mirevel.engine.context.Log;

public class PfxCertStoreUtil {

	/** 本地生成的密钥对 */
	public KeyPair kp;

	/**
	 * 生成RSA密钥对及PKCS#10证书请求
	 * @param String signatureAlgorithm 签名算法
	 * @param int keySize 密钥长度
	 * @param String commonName 证书请求主题CN
	 * @return String	证书请求，Base64String(csr)
	 */
	public String generateCSR(String signatureAlgorithm, int keySize, String commonName) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(keySize);
		// Replaces any earlier pair, so a second call on the same instance loses the private key
		// behind the first request.
		kp = generator.generateKeyPair();
		
		// The request is signed with the new private key, which lets the CA check that the
		// requester holds it.
		byte[] csr = new JcaPKCS10CertificationRequestBuilder(
				new X500NameBuilder().addRDN(BCStyle.CN, commonName).build(), kp.getPublic())
				.build(new JcaContentSignerBuilder(signatureAlgorithm).build(kp.getPrivate()))
				.getEncoded();
		return Base64.getEncoder().encodeToString(csr);
	}

	/**
	 * 保存私钥及证书为pfx文件，保存证书为pem文件
	 * @param String pfxPwd 私钥文件密码
	 * @param KeyPair kp 密钥对
	 * @param String certSignBuf 证书，Base64String(der)
	 * @param String alias 私钥别名
	 * @param String pfxName 私钥文件保存路径
	 * @param String pemName 证书文件保存路径
	 * @return String	pem格式证书，失败时为null
	 */
	public String generatePkcs12(String pfxPwd, KeyPair kp, String certSignBuf, String alias,
			String pfxName, String pemName) {
		try {
			byte[] der = Base64.getMimeDecoder().decode(certSignBuf);
			Certificate cert = CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
			
			KeyStore pfx = KeyStore.getInstance("PKCS12");
			// Loading with null makes an empty store; setKeyEntry throws on a store that was never
			// loaded.
			pfx.load(null, null);
			pfx.setKeyEntry(alias, kp.getPrivate(), pfxPwd.toCharArray(), new Certificate[] { cert });
			try (OutputStream out = new FileOutputStream(pfxName)) {
				pfx.store(out, pfxPwd.toCharArray());
			}
			
			// Wraps the Base64 at 64 characters a line; a 900-byte DER gives 1200 characters, so
			// 18 full lines and one of 48.
			String pem = "-----BEGIN CERTIFICATE-----\n"
					+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
					+ "\n-----END CERTIFICATE-----\n";
			Files.writeString(Paths.get(pemName), pem);
			return pem;
		} catch (Exception e) {
			Log.error("\u751f\u6210pfx\u53capem\u6587\u4ef6\u5931\u8d25[%s]", e.getMessage());
			// A failure at any step, including a missing directory for either file, gives null.
			// The PKCS#12 file may already be on disk when the PEM write fails.
			return null;
		}
	}
}
