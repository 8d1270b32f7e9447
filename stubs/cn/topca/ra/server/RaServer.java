// Stand-in for TopCA's RA server: publishes the RA user API over JAX-WS at wsdlAddr (conf/iTrusWsRa.properties),
// runs a small CA in memory with BouncyCastle, writes its certificate to CaFileName and serves its CRL at /crl.
package cn.topca.ra.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import com.sun.net.httpserver.HttpServer;

import cn.topca.ra.userapi.client.*;

@WebService(endpointInterface = "cn.topca.ra.userapi.client.UserAPIServicePortType", serviceName = "UserAPIService",
		portName = "UserAPIServicePort", targetNamespace = UserAPIServicePortType.NS)
public class RaServer implements UserAPIServicePortType {
	static class Issued {
		X509Certificate cert;
		UserInfo user;
		CertInfo info = new CertInfo();
		Date revoked;
		int reason;
	}

	private final X500Name caName = new X500Name("CN=Mirevel RA Stand-in CA");
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Issued> issued = new HashMap<>();
	private final ContentSigner signer;
	private final X509Certificate caCert;
	private final String crlUrl;
	private BigInteger crlNumber = BigInteger.ZERO, fullNumber;
	private Date fullTime;

	RaServer(String crlUrl) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair ca = g.generateKeyPair();
		signer = new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate());
		Date now = new Date();
		caCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caName, BigInteger.ONE,
				now, new Date(now.getTime() + 3650 * 86400000L), caName, ca.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true)).build(signer));
		this.crlUrl = crlUrl;
	}

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream("conf/iTrusWsRa.properties")) {
			p.load(in);
		}
		URL url = new URL(p.getProperty("wsdlAddr"));
		RaServer ra = new RaServer(new URL(url, "/crl").toString());
		String pem = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(ra.caCert.getEncoded());
		Files.writeString(Paths.get(p.getProperty("CaFileName")),
				"-----BEGIN CERTIFICATE-----\n" + pem + "\n-----END CERTIFICATE-----\n");
		HttpServer http = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		Endpoint.create(ra).publish(http.createContext(url.getPath()));
		http.createContext("/crl", exchange -> {
			byte[] crl = ra.crl(false).getEncoded();
			exchange.sendResponseHeaders(200, crl.length);
			exchange.getResponseBody().write(crl);
			exchange.close();
		});
		http.start();
		System.out.println("RA stand-in at " + url);
	}

	/** Reads a value of the ext string, undoing TdRaAndCaWsUtil.escapeExtValue. */
	static String ext(String ext, String key) {
		Matcher m = Pattern.compile("'?" + key + "'?:'((?:[^'\\\\]|\\\\.)*)'").matcher(ext);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private CertInfo issue(UserInfo user, String csr, String days) throws Exception {
		JcaPKCS10CertificationRequest req = new JcaPKCS10CertificationRequest(Base64.getMimeDecoder().decode(csr));
		if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo()))) {
			throw new Exception("CSR signature does not verify");
		}
		X500NameBuilder subject = new X500NameBuilder();
		String[] values = { user.getUserOrganization(), user.getUserOrgunit(), user.getUserName(), user.getUserEmail() };
		ASN1ObjectIdentifier[] types = { BCStyle.O, BCStyle.OU, BCStyle.CN, BCStyle.E };
		for (int i = 0; i < types.length; i++) {
			if (values[i] != null && !values[i].isEmpty()) {
				subject.addRDN(types[i], values[i]);
			}
		}
		Date from = new Date(), to = new Date(from.getTime() + Long.parseLong(days) * 86400000L);
		GeneralNames crlName = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
		Issued i = new Issued();
		i.user = user;
		i.cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caCert,
				new BigInteger(64, random), from, to, subject.build(), req.getPublicKey())
				.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
						new DistributionPoint(new DistributionPointName(crlName), null, null) }))
				.build(signer));
		CMSSignedDataGenerator p7 = new CMSSignedDataGenerator();
		p7.addCertificates(new JcaCertStore(List.of(i.cert, caCert)));
		String serial = i.cert.getSerialNumber().toString(16).toUpperCase();
		i.info.setCertSerialNumber(serial);
		i.info.setCertSignBuf(Base64.getEncoder().encodeToString(i.cert.getEncoded()));
		i.info.setCertSignBufP7(Base64.getEncoder().encodeToString(p7.generate(new CMSAbsentContent()).getEncoded()));
		i.info.setCertStatus("VALID");
		i.info.setCertReqOverrideValidity(Integer.valueOf(days));
		i.info.setCertNotBefore(String.format("%tF %<tT", from));
		i.info.setCertNotAfter(String.format("%tF %<tT", to));
		issued.put(serial, i);
		return i.info;
	}

	public CertInfo enrollCertAA(UserInfo userInfo, String csr, String accountHash, String aaCheckPoint,
			String reserved, String ext) throws Exception {
		return issue(userInfo, csr, ext(ext, "certValidity"));
	}

	public CertInfo renewCertAA(UserInfo userInfo, CertInfo oldCertInfo, String accountHash, String aaCheckPoint,
			String reserved, String ext) throws Exception {
		Issued old = issued.values().stream().filter(i -> i.info.getCertSignBuf().equals(oldCertInfo.getCertSignBuf()))
				.findFirst().orElseThrow(() -> new Exception("certificate not issued here"));
		String csr = ext(ext, "CERT_REQ_BUF");
		return issue(old.user, csr.isEmpty() ? ext(ext, "PKCSINFORMATION") : csr, ext(ext, "certValidity"));
	}

	public QueryCertResult queryCertBySerialNumber(String serialNumber, String accountHash, String ext) {
		Issued i = issued.get(serialNumber);
		if (i == null) {
			return null;
		}
		boolean expired = new Date().after(i.cert.getNotAfter());
		i.info.setCertStatus(i.revoked != null ? "REVOKE" : expired ? "EXPIRED" : "VALID");
		QueryCertResult result = new QueryCertResult();
		result.getCertInfos().add(i.info);
		result.getUserInfos().add(i.user);
		return result;
	}

	public void revokeCert(String serialNumber, String aaCheckPoint, String reason, String accountHash, String ext)
			throws Exception {
		Issued i = issued.get(serialNumber);
		if (i == null) {
			throw new Exception("no certificate " + serialNumber);
		}
		i.revoked = new Date();
		i.reason = reason.matches("\\d") ? Integer.parseInt(reason) : CRLReason.unspecified;
	}

	/** A full CRL, or a delta CRL of the serials revoked since the last full one. */
	private X509CRLHolder crl(boolean delta) throws IOException {
		if (delta && fullTime == null) {
			crl(false);
		}
		Date now = new Date();
		crlNumber = crlNumber.add(BigInteger.ONE);
		X509v2CRLBuilder crl = new X509v2CRLBuilder(caName, now);
		crl.setNextUpdate(new Date(now.getTime() + 86400000L));
		crl.addExtension(Extension.cRLNumber, false, new CRLNumber(crlNumber));
		if (delta) {
			crl.addExtension(Extension.deltaCRLIndicator, true, new CRLNumber(fullNumber));
		}
		for (Issued i : issued.values()) {
			if (i.revoked != null && (!delta || !i.revoked.before(fullTime))) {
				crl.addCRLEntry(i.cert.getSerialNumber(), i.revoked, i.reason);
			}
		}
		if (!delta) {
			fullNumber = crlNumber;
			fullTime = now;
		}
		return crl.build(signer);
	}

	public String downloadCRL(String accountHash) throws Exception {
		return Base64.getEncoder().encodeToString(crl(false).getEncoded());
	}

	public String downloadDeltaCRL(String accountHash) throws Exception {
		return Base64.getEncoder().encodeToString(crl(true).getEncoded());
	}
}
