// Stand-in for TopCA's RA client: the RA user API's JAX-WS port, in the forms TdRaAndCaWsUtil calls it.
package cn.topca.ra.userapi.client;

import javax.jws.WebService;

@WebService(name = "UserAPIServicePortType", targetNamespace = UserAPIServicePortType.NS)
public interface UserAPIServicePortType {
	String NS = "http://service.ra.tca.topca.cn/";

	CertInfo enrollCertAA(UserInfo userInfo, String csr, String accountHash, String aaCheckPoint, String reserved,
			String ext) throws Exception;

	CertInfo renewCertAA(UserInfo userInfo, CertInfo oldCertInfo, String accountHash, String aaCheckPoint,
			String reserved, String ext) throws Exception;

	QueryCertResult queryCertBySerialNumber(String serialNumber, String accountHash, String ext);

	void revokeCert(String serialNumber, String aaCheckPoint, String reason, String accountHash, String ext)
			throws Exception;

	String downloadCRL(String accountHash) throws Exception;

	String downloadDeltaCRL(String accountHash) throws Exception;
}
