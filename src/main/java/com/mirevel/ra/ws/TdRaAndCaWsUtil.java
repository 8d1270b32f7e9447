/*
 * Static entry points, each bound by a @Named name with @Named parameters, that apply for, renew,
 * query and revoke certificates and download revocation lists through an RA web service, plus one
 * that verifies a PKCS#7 signature and then checks the signer's certificate. Each public method
 * loads its settings again from the same properties file under the ResourceLocator root, builds a
 * service port and makes a single service call. Results are written to the ETF data space with
 * Etf.setChildValue and also logged. Failures come back as an int status rather than an exception,
 * with 0 for success and -1 for a config or service failure; the verifier uses its own scale.
 */
package com.mirevel.ra.ws;

import cn.topca.ra.userapi.client.CertInfo;
import cn.topca.ra.userapi.client.QueryCertResult;
import cn.topca.ra.userapi.client.UserAPIService;
import cn.topca.ra.userapi.client.UserAPIServicePortType;
import cn.topca.ra.userapi.client.UserInfo;
import cn.topca.ra.userapi.util.GetUserApiUtils;

import com.itrus.cert.Names;
import com.itrus.cert.X509Certificate;
import com.itrus.cryptorole.SignatureVerifyException;
import com.itrus.cryptorole.bc.RecipientBcImpl;
import com.itrus.cvm.CVM;
import com.itrus.svm.SignerAndEncryptedDigest;
import com.itrus.util.Base64;
import com.itrus.util.RegexUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.inject.Named;
import javax.xml.namespace.QName;

import org.apache.commons.lang.SystemUtils;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.util.ResourceLocator;

public class TdRaAndCaWsUtil {

	/**
	 * Relative path of the properties file that every public method loads. It is appended to the
	 * ResourceLocator root with the platform separator, so a root of /opt/app gives
	 * /opt/app/conf/iTrusWsRa.properties on Unix. The field is static and not final, so changing
	 * it redirects all later calls.
	 */
	protected static String iTrusRaWsConf = "conf/iTrusWsRa.properties";

	/**
	 * 申请带企业业务的RA webservice证书(无推送)
	 * @param String userName 用户名
	 * @param String userEmail 用户邮箱
	 * @param String csr 申请证书参数串，Base64String(csr)
	 * @return int	业务请求结果返回状态
	 */
	@Named("CertApplyITrusRaWs")
	public static int CertApplyITrusRaWs(@Named("userName") String userName,
			@Named("userEmail") String userEmail,
			@Named("csr") String csr) {
		// 检查传入参数是否为空
		if (userName == null || userName.equalsIgnoreCase("")) {
			// The null test must come first so that equalsIgnoreCase is never called on null. A
			// missing argument logs its own name and returns 1 before the config file or the
			// service is touched.
			Log.error("ETF\u6570\u636e\u7a7a\u95f4\u53c2\u6570\u7f3a\u5c11[%s]", "userName");
			return 1;
		}
		
		if (userEmail == null || userEmail.equalsIgnoreCase("")) {
			Log.error("ETF\u6570\u636e\u7a7a\u95f4\u53c2\u6570\u7f3a\u5c11[%s]", "userEmail");
			return 1;
		}
		
		if (csr == null || csr.equalsIgnoreCase("")) {
			Log.error("ETF\u6570\u636e\u7a7a\u95f4\u53c2\u6570\u7f3a\u5c11[%s]", "csr");
			return 1;
		}
		
		// 申请证书默认参数
		String wsdlAddr = "";
		// These empty defaults never reach the service. A load failure returns -1, and a
		// successful load assigns getProperty results, which are null for any absent key.
		String AccountHash = "";
		String aaCheckPoint = "";
		// This value is not read from the properties file, so each application asks for 360
		// whatever the config holds.
		String certValidity = "360";// 默认有效期(天)
		
		// 申请者信息
		String UserOrganization = null;
		String UserOrgunit = null;
		
		
		// 获取配置文件信息
		try {
			String propertiesName = Msg.getInstance(ResourceLocator.class).getRoot()
					+ SystemUtils.FILE_SEPARATOR + iTrusRaWsConf;
			Log.info("\u914d\u7f6e\u6587\u4ef6\u76ee\u5f55[%s]", propertiesName);
			// try (in) closes the stream after load even when load throws. Any exception here,
			// including a missing file, is caught below and ends the call with -1.
			InputStream in = new BufferedInputStream(new FileInputStream(propertiesName));

			Properties p = new Properties();
			try (in) {
				p.load(in);
			}
			
			// These keys are read: wsdlAddr, o and ou for the applicant's organisation and unit,
			// AccountHash and aaCheckPoint. All of them are passed on unchanged.
			wsdlAddr = p.getProperty("wsdlAddr");
			UserOrganization = p.getProperty("o");
			UserOrgunit = p.getProperty("ou");
			AccountHash = p.getProperty("AccountHash");
			aaCheckPoint = p.getProperty("aaCheckPoint");
		} catch (Exception e1) {
			Log.error("\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25[%s]", e1.getMessage());
			return -1;
		}
		
		//申请者信息
		UserInfo userInfo = new UserInfo();
		userInfo.setUserOrganization(UserOrganization);
		userInfo.setUserOrgunit(UserOrgunit);
		userInfo.setUserName(userName);
		userInfo.setUserEmail(userEmail);
		
		
		
		CertInfo certInfo = null;
		try {
			// This method gets its port from GetUserApiUtils, while query, revoke, renew and CRL
			// download build theirs from a URL and a QName. With the default validity, ext reads
			// {certValidity:'360'}.
			UserAPIServicePortType pt = GetUserApiUtils.getService(wsdlAddr);
			String ext = "{certValidity:'" + certValidity + "'}";
			// The caller's Base64 CSR goes to enrollCertAA unchanged; no CSR is generated in this
			// variant. Any exception from the call returns -1.
			certInfo = pt.enrollCertAA(userInfo, csr, AccountHash, aaCheckPoint, null, ext);
		} catch (Exception e) {
			Log.error("\u4e0b\u8f7d\u8bc1\u4e66\u5931\u8d25[%s]", e.getMessage());
			return -1;
		}
		
		// 显示请求信息
		Log.info("\u540d\u5b57:%s", userInfo.getUserName());
		Log.info("\u90ae\u7bb1:%s", userInfo.getUserEmail());
		Log.info("\u8bc1\u4e66\u6709\u6548\u671f:%s", certInfo.getCertReqOverrideValidity());

		Log.info("certSignBuf:%s", certInfo.getCertSignBuf());
		
		Log.info("CertSerialNumber:%s", certInfo.getCertSerialNumber());
		
		// 获取输入参数并写入ETF数据空间
		Etf.setChildValue("DN", certInfo.getCertSerialNumber());
		// The value stored under DN is the certificate serial number returned by the service. Six
		// ETF entries are written in this order, and each is followed by a log of the same value.
		Log.info("\u8bc1\u4e66DN:[%s]", certInfo.getCertSerialNumber());
		Etf.setChildValue("certSignBuf", certInfo.getCertSignBuf());
		Log.info("\u8bc1\u4e66certSignBuf:[%s]", certInfo.getCertSignBuf());
		Etf.setChildValue("certKmcBuf", certInfo.getCertSignBufKmc());
		Log.info("\u8bc1\u4e66certKmcBuf:[%s]", certInfo.getCertSignBufKmc());
		Etf.setChildValue("certKmcRep1", certInfo.getCertKmcRep1());
		Log.info("\u8bc1\u4e66certKmcRep1:[%s]", certInfo.getCertKmcRep1());
		Etf.setChildValue("certKmcRep2", certInfo.getCertKmcRep2());
		Log.info("\u8bc1\u4e66certKmcRep2:[%s]", certInfo.getCertKmcRep2());
		Etf.setChildValue("CERTSIGNBUFP7", certInfo.getCertSignBufP7());
		Log.info("\u8bc1\u4e66CERTSIGNBUFP7:[%s]", certInfo.getCertSignBufP7());
		
		return 0;
		
	}
 
	
	/**
	 * 申请带企业业务的RA webservice证书(无推送)
	 * @param String userName 用户名
	 * @param String userEmail 用户邮箱
	 * @param String pfxName 私钥文件保存路径
	 * @param String pfxPwd 私钥文件密码
	 * @param String pemName 证书文件保存路径
	 * @return int	业务请求结果返回状态
	 */
	@Named("CertApplyComITrusRaWs")
	public static int CertApplyComITrusRaWs(@Named("userName") String userName,
			@Named("userEmail") String userEmail,
			@Named("pfxName") String pfxName,
			@Named("pfxPwd") String pfxPwd,
			@Named("pemName") String pemName) {
		// 检查传入参数是否为空
		if (userName == null || userName.equalsIgnoreCase("")) {
			// Only the name and e-mail are checked here. The password and the two file paths are
			// not tested and go straight on to generatePkcs12.
			Log.error("ETF\u6570\u636e\u7a7a\u95f4\u53c2\u6570\u7f3a\u5c11[%s]", "userName");
			return 1;
		}
		
		if (userEmail == null || userEmail.equalsIgnoreCase("")) {
			Log.error("ETF\u6570\u636e\u7a7a\u95f4\u53c2\u6570\u7f3a\u5c11[%s]", "userEmail");
			return 1;
		}
		

		// 申请证书默认参数
		String wsdlAddr = "";
		String AccountHash = "";
		String aaCheckPoint = "";
		String certValidity = "360";// 默认有效期(天)
		
		// 申请者信息
		String UserOrganization = null;
		String UserOrgunit = null;
				
				
		// 获取配置文件信息
		try {
			String propertiesName = Msg.getInstance(ResourceLocator.class).getRoot()
					+ SystemUtils.FILE_SEPARATOR + iTrusRaWsConf;
			Log.info("\u914d\u7f6e\u6587\u4ef6\u76ee\u5f55[%s]", propertiesName);
			InputStream in = new BufferedInputStream(new FileInputStream(propertiesName));

			Properties p = new Properties();
			try (in) {
				p.load(in);
			}
			
			wsdlAddr = p.getProperty("wsdlAddr");
			UserOrganization = p.getProperty("o");
			UserOrgunit = p.getProperty("ou");
			AccountHash = p.getProperty("AccountHash");
			aaCheckPoint = p.getProperty("aaCheckPoint");
		} catch (Exception e1) {
			Log.error("\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25[%s]", e1.getMessage());
			return -1;
		}
		
		//申请者信息
		UserInfo userInfo = new UserInfo();
		userInfo.setUserOrganization(UserOrganization);
		userInfo.setUserOrgunit(UserOrgunit);
		userInfo.setUserName(userName);
		userInfo.setUserEmail(userEmail);
				
		
		CertInfo certInfo = null;
		
		PfxCertStoreUtil pfxCertStoreUtil = null;
		try {
			UserAPIServicePortType pt = GetUserApiUtils.getService(wsdlAddr);
			String ext = "{certValidity:'" + certValidity + "'}";
			
			// 本地生成密钥对及CSR后申请证书
			pfxCertStoreUtil = new PfxCertStoreUtil();
			// The CSR is made locally, SHA1WithRSA with a 2048-bit size and userName as the
			// subject input. The same PfxCertStoreUtil instance has to be kept after this call,
			// because its kp field is handed to generatePkcs12 together with the issued
			// certificate.
			String csr = pfxCertStoreUtil.generateCSR("SHA1WithRSA", 2048, userName);
			certInfo = pt.enrollCertAA(userInfo, csr, AccountHash, aaCheckPoint, null, ext);
		} catch (Exception e) {
			Log.error("\u4e0b\u8f7d\u8bc1\u4e66\u5931\u8d25[%s]", e.getMessage());
			return -1;
		}
		// 显示请求信息
		Log.info("\u540d\u5b57:%s", userInfo.getUserName());
		Log.info("\u90ae\u7bb1:%s", userInfo.getUserEmail());
		Log.info("\u79c1\u94a5\u6587\u4ef6\u4fdd\u5b58\u8def\u5f84:%s", pfxName);
		Log.info("\u8bc1\u4e66\u6587\u4ef6\u4fdd\u5b58\u8def\u5f84:%s", pemName);
		Log.info("\u8bc1\u4e66\u6709\u6548\u671f:%s", certInfo.getCertReqOverrideValidity());

		Log.info("certSignBuf:%s", certInfo.getCertSignBuf());
		
		Log.info("CertSerialNumber:%s", certInfo.getCertSerialNumber());
		
		//生成pfx及pem文件并写入ETF数据空间
		String certSignBuf = certInfo.getCertSignBuf();
		
		// pfxName and pemName are passed as the destination paths, and the returned string becomes
		// CertContext. A null return stops the method with -1 before any ETF value is set.
		String pemString = pfxCertStoreUtil.generatePkcs12(pfxPwd,
				pfxCertStoreUtil.kp,
				certSignBuf,
				userInfo.getUserName(),
				pfxName,
				pemName);
		if (pemString == null) {
			return -1;
		}
		
		// Only CertContext and DN are written here. Unlike the CSR variant, the KMC buffers and
		// the PKCS#7 form are not copied to ETF.
		Etf.setChildValue("CertContext", pemString);
		Log.info("\u8bc1\u4e66CertContext:[%s]", pemString);
		
		Etf.setChildValue("DN", certInfo.getCertSerialNumber());
		Log.info("\u8bc1\u4e66DN:[%s]", certInfo.getCertSerialNumber());
	
		return 0;
		
	}

	
	
	/**
	 * 查询带企业业务的RA webservice证书
	 * @param String SerialNumber	证书序列号
	 * @return int	业务请求结果返回状态
	 */
	@Named("CertQueryITrusRaWs")
	public static int CertQueryITrusRaWs(@Named("SerialNumber") String SerialNumber) {
		// 检查传入参数是否为空
		if (SerialNumber == null || SerialNumber.equalsIgnoreCase("")) {
			Log.error("ETF\u6570\u636e\u7a7a\u95f4\u53c2\u6570\u7f3a\u5c11[%s]", "SerialNumber");
			return 1;
		}
			
		CertInfo certInfo = null;
		UserInfo userInfo = null;
		
		// 申请证书默认参数
		String wsdlAddr = "";
		String AccountHash = "";
		
		try {
			// 获取配置文件信息
			String propertiesName = Msg.getInstance(ResourceLocator.class).getRoot()
					+ SystemUtils.FILE_SEPARATOR + iTrusRaWsConf;

			InputStream in = new BufferedInputStream(new FileInputStream(propertiesName));
			Properties p = new Properties();
			try (in) {
				p.load(in);
			}
			// A lookup needs only wsdlAddr and AccountHash from the file.
			wsdlAddr = p.getProperty("wsdlAddr");
			AccountHash = p.getProperty("AccountHash");
		} catch (Exception e1) {
			Log.error("\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25[%s]", e1.getMessage());
			return -1;
		}
		
		QueryCertResult certResult = null;
		try {
			
			// The two-argument URL constructor resolves wsdlAddr against the directory holding
			// UserAPIService's class. An absolute URL is used as it is, while a relative one, such
			// as a bare WSDL file name, is looked up beside that class. The QName must match the
			// service declared in the WSDL, or port creation fails.
			URL url = new URL(UserAPIService.class.getResource("."), wsdlAddr);
			QName qName = new QName("http://service.ra.tca.topca.cn/", "UserAPIService");

			UserAPIService userAPIService = new UserAPIService(url,qName);
			UserAPIServicePortType pt = userAPIService.getUserAPIServicePort();
			
			String ext = null;
			certResult = pt.queryCertBySerialNumber( SerialNumber, AccountHash, ext );
			// A null result counts as not found and returns 1. This keeps it apart from -1, which
			// means the call itself failed.
			if (certResult == null) {
				Log.info("\u627e\u4e0d\u5230\u8bc1\u4e66");
				return 1;
			}
			// Only the first certificate and the first user are used. An empty list makes get(0)
			// throw, and the catch below turns that into -1.
			certInfo = certResult.getCertInfos().get(0);
			userInfo = certResult.getUserInfos().get(0);
		} catch (Exception e) {
			Log.error("\u67e5\u8be2\u8bc1\u4e66\u5931\u8d25[%s]", e.getMessage());
			return -1;
		}
		
		// 显示请求信息
		Log.info("\u540d\u5b57:%s", userInfo.getUserName());
		Log.info("\u90ae\u7bb1:%s", userInfo.getUserEmail());
		Etf.setChildValue("certSignBuf", certInfo.getCertSignBuf());
		Log.info("certSignBuf:%s", certInfo.getCertSignBuf());
		// The status is stored exactly as the service gives it. The log line names VALID, REVOKE
		// and EXPIRED as the values to expect.
		Etf.setChildValue("CertStatus", certInfo.getCertStatus());
		Log.info("\u8bc1\u4e66\u72b6\u6001:[%s], \u53c2\u8003[VALID:\u751f\u6548],[REVOKE:\u540a\u9500],[EXPIRED:\u8fc7\u671f]", certInfo.getCertStatus());
		Etf.setChildValue("CertOverrideValidity",certInfo.getCertReqOverrideValidity()+"");
		Log.info("\u8bc1\u4e66\u6709\u6548\u671f:%s", certInfo.getCertReqOverrideValidity());
		Etf.setChildValue("CertNotBefore",certInfo.getCertNotBefore());
		Log.info("\u8bc1\u4e66\u751f\u6548\u65f6\u95f4:%s", certInfo.getCertNotBefore());
		Etf.setChildValue("CertNotAfter",certInfo.getCertNotAfter());
		Log.info("\u8bc1\u4e66\u5230\u671f\u65f6\u95f4:%s", certInfo.getCertNotAfter());
		
		return 0;
		
	}
	
	
	/**
	 * 吊销带企业业务的RA webservice证书
	 * @param String SerialNumber	证书序列号
	 * @param String certRevokeReason	吊销原因
	 * @return int	业务请求结果返回状态
	 */
	@Named("CertRevokeITrusRaWs")
	public static int CertRevokeITrusRaWs(@Named("SerialNumber") String SerialNumber,
			@Named("certRevokeReason") String certRevokeReason) {
		// 检查传入参数是否为空
		if (SerialNumber == null || SerialNumber.equalsIgnoreCase("")) {
			Log.error("ETF\u6570\u636e\u7a7a\u95f4\u53c2\u6570\u7f3a\u5c11[%s]", "SerialNumber");
			return 1;
		}
		// Both the serial and the reason are required. The reason text is forwarded unchanged, so
		// any code the service expects must come from the caller.
		if (certRevokeReason == null || certRevokeReason.equalsIgnoreCase("")) {
			Log.error("ETF\u6570\u636e\u7a7a\u95f4\u53c2\u6570\u7f3a\u5c11[%s]", "certRevokeReason");
			return 1;
		}
		
		
		// 申请证书默认参数
		String wsdlAddr = "";
		String AccountHash = "";
		String aaCheckPoint = "";
		
		try {
			// 获取配置文件信息
			String propertiesName = Msg.getInstance(ResourceLocator.class).getRoot()
					+ SystemUtils.FILE_SEPARATOR + iTrusRaWsConf;

			InputStream in = new BufferedInputStream(new FileInputStream(propertiesName));
			Properties p = new Properties();
			try (in) {
				p.load(in);
			}
			wsdlAddr = p.getProperty("wsdlAddr");
			AccountHash = p.getProperty("AccountHash");
			// Revocation also reads aaCheckPoint, which query and CRL download do not need.
			aaCheckPoint = p.getProperty("aaCheckPoint");
		} catch (Exception e1) {
			Log.error("\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25[%s]", e1.getMessage());
			return -1;
		}
				
		try {
			URL url = new URL(UserAPIService.class.getResource("."), wsdlAddr);
			QName qName = new QName("http://service.ra.tca.topca.cn/", "UserAPIService");

			UserAPIService userAPIService = new UserAPIService(url,qName);
			UserAPIServicePortType pt = userAPIService.getUserAPIServicePort();
			
			String ext = null;
			// Nothing from this call is kept. Success means only that it did not throw, and no ETF
			// value is written.
			pt.revokeCert(SerialNumber, aaCheckPoint, certRevokeReason, AccountHash, ext);
		} catch (Exception e) {
			Log.error("\u540a\u9500\u8bc1\u4e66\u5931\u8d25\uff0c\u539f\u56e0:[%s]",e.getMessage());
			return -1;
		}
		
		return 0;
	}

	
	/**
	 * 更新带企业业务的RA webservice证书
	 * @param String userName                           用户名
	 * @param String ORIG_CERT                          待更新证书
	 * @param String PKCSINFORMATION                    pkcs10信息
	 * @param String CERT_REQ_BUF                       申请证书参数串
	 * @return int											业务请求结果返回状态
	 */
	@Named("CertReNewITrusRaWs")
	public static int CertReNewITrusRaWs(@Named("userName") String userName,
			@Named("ORIG_CERT") String ORIG_CERT,
			@Named("PKCSINFORMATION") String PKCSINFORMATION,
			@Named("CERT_REQ_BUF") String CERT_REQ_BUF) {
				
		// 申请证书默认参数
		String wsdlAddr = "";
		// This method validates none of its parameters, so null or empty values go into the
		// request as they are.
		String AccountHash = "";
		String aaCheckPoint = null;
		
		String certValidity = "360";// 默认有效期(天)
		
		// 获取配置文件信息
		try {
			String propertiesName = Msg.getInstance(ResourceLocator.class).getRoot()
					+ SystemUtils.FILE_SEPARATOR + iTrusRaWsConf;

			InputStream in = new BufferedInputStream(new FileInputStream(propertiesName));

			Properties p = new Properties();
			try (in) {
				p.load(in);
			}
			
			wsdlAddr = p.getProperty("wsdlAddr");
			AccountHash = p.getProperty("AccountHash");
			aaCheckPoint = p.getProperty("aaCheckPoint");
		} catch (Exception e1) {
			Log.error("\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25[%s]", e1.getMessage());
			return -1;
		}
		
		//申请者信息
		UserInfo userInfo = new UserInfo();
		// The user carries only the name. The old certificate is identified solely by its signing
		// buffer, ORIG_CERT.
		userInfo.setUserName(userName);
		
		//待更新证书信息
		CertInfo oldCertInfo = new CertInfo();
		oldCertInfo.setCertSignBuf(ORIG_CERT);
		
		CertInfo newCertInfo = null;
		try {
			URL url = new URL(UserAPIService.class.getResource("."), wsdlAddr);
			QName qName = new QName("http://service.ra.tca.topca.cn/", "UserAPIService");

			UserAPIService userAPIService = new UserAPIService(url,qName);
			UserAPIServicePortType pt = userAPIService.getUserAPIServicePort();
			
			//更新证书接口
			String ext = "{'PKCSINFORMATION':'" + escapeExtValue(PKCSINFORMATION) 
					+ "','CERT_REQ_BUF':'" + escapeExtValue(CERT_REQ_BUF) +"','certValidity':'" + ( certValidity==null?"":certValidity ) + "'}";
			
			// The ext built above escapes both caller values before placing them between single
			// quotes. With PKCSINFORMATION abc and CERT_REQ_BUF x'y it reads
			// {'PKCSINFORMATION':'abc','CERT_REQ_BUF':'x\'y','certValidity':'360'}. certValidity
			// is fixed, so its null branch never runs.
			newCertInfo = pt.renewCertAA( userInfo, oldCertInfo, AccountHash, aaCheckPoint, null, ext );
		} catch (Exception e) {
			Log.error("\u66f4\u65b0\u8bc1\u4e66\u5931\u8d25[%s]", e.getMessage());
			return -1;
		}
		
		// 显示请求信息
		Log.info("\u540d\u5b57:%s", userInfo.getUserName());
		Log.info("\u90ae\u7bb1:%s", userInfo.getUserEmail());
		Log.info("\u8bc1\u4e66\u6709\u6548\u671f:%s", newCertInfo.getCertReqOverrideValidity());

		Log.info("certSignBuf:%s", newCertInfo.getCertSignBuf());
		
		Log.info("CertSerialNumber:%s", newCertInfo.getCertSerialNumber());
		
		//获取输入参数并写入ETF数据空间
		Etf.setChildValue("CertContext", newCertInfo.getCertSignBuf());
		Log.info("\u8bc1\u4e66CertContext:[%s]", newCertInfo.getCertSignBuf());
		
		// DN again holds the serial number. CertContext holds the new signing certificate buffer,
		// and CERTSIGNBUFP7 holds its PKCS#7 form as the service returned it.
		Etf.setChildValue("DN", newCertInfo.getCertSerialNumber());
		Log.info("\u8bc1\u4e66DN:[%s]", newCertInfo.getCertSerialNumber());
		
		Etf.setChildValue("CERTSIGNBUFP7", newCertInfo.getCertSignBufP7());
		Log.info("\u8bc1\u4e66CERTSIGNBUFP7:[%s]", newCertInfo.getCertSignBufP7());
		
		return 0;
	}

	/**
	 * Prepares a value for the single-quoted fields of the renew ext string. Backslashes are
	 * doubled before quotes are escaped, because in the other order the backslash added before
	 * each quote would itself be doubled. For example, a'b\c becomes a\'b\\c. A null input returns
	 * null, and string concatenation then inserts the text null into ext.
	 */
	private static String escapeExtValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * 下载带企业业务的RA webservice证书吊销列表
	 * @param String type	crl:完全证书吊销列表，deltaCRL:差量
	 * @return int	业务请求结果返回状态
	 */
	@Named("CertDownDelCRLITrusRaWs")
	public static int CertDownDelCRLITrusRaWs(@Named("type") String type) {
		// 检查传入参数是否为空
		if (type == null || type.equalsIgnoreCase("")) {
			Log.error("ETF\u6570\u636e\u7a7a\u95f4\u53c2\u6570\u7f3a\u5c11[%s]", "type");
			return 1;
		}
		
		// 申请证书默认参数
		String wsdlAddr = "";
		String AccountHash = "";
		String crlBuf = "";
				
		try {
			// 获取配置文件信息
			String propertiesName = Msg.getInstance(ResourceLocator.class).getRoot()
					+ SystemUtils.FILE_SEPARATOR + iTrusRaWsConf;

			InputStream in = new BufferedInputStream(new FileInputStream(propertiesName));
			Properties p = new Properties();
			try (in) {
				p.load(in);
			}
			wsdlAddr = p.getProperty("wsdlAddr");
			AccountHash = p.getProperty("AccountHash");
		} catch (Exception e1) {
			Log.error("\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25[%s]", e1.getMessage());
			return -1;
		}
		
		try {
			URL url = new URL(UserAPIService.class.getResource("."), wsdlAddr);
			QName qName = new QName("http://service.ra.tca.topca.cn/", "UserAPIService");

			UserAPIService userAPIService = new UserAPIService(url,qName);
			UserAPIServicePortType pt = userAPIService.getUserAPIServicePort();
			
			//crl:完全证书吊销列表，deltaCRL:差量
			if ("deltaCRL".equalsIgnoreCase(type)) {
				crlBuf = pt.downloadDeltaCRL( AccountHash );
			} else {
				crlBuf = pt.downloadCRL( AccountHash );
			}
			
		} catch (Exception e) {
			Log.error("\u4e0b\u8f7d\u8bc1\u4e66\u94fe\u5931\u8d25\uff0c\u539f\u56e0:[%s]",e.getMessage());
			return -1;
		}
		
		//写入ETF数据空间
		Etf.setChildValue("crlBuf", crlBuf);
		// The whole CRL text is logged as well as stored, so a large list produces a long log
		// line.
		Log.info("crlBuf = [%s]",crlBuf);
		return 0;
	}

	
	
	/**
	 * 验证签名
	 * @param toSign	用于校验的原文
	 * @param signedData 签名数据
	 * @return int 
	 */
	@Named("VerifySignatureWs")
	public static int verifySignatureWs(@Named("ToSign") String toSign,
			@Named("SignedData") String signedData) throws UnsupportedEncodingException {

		// The same charset turns toSign into the bytes that are checked and decodes the extracted
		// original. The verified bytes are therefore the UTF-8 form of toSign.
		String encoding = "UTF-8";	//中文字符编码类型
		X509Certificate cert = null;			//签名者证书
		String commonName = null;       //签名者CN字段
		String caFileName;
		
		// Missing input returns 3, the same code as a bad CA file extension below. The other codes
		// are 1 for a failed signature, 2 for any certificate status except valid, -1 for other
		// errors and 0 for success.
		if (toSign == null || toSign.equals("") || signedData == null || signedData.equals("")) {
			Log.error("\u8bf7\u6c42\u6570\u636e\u4e0d\u5b8c\u6574", new Object[]{});
			return 3;
		}
		
		try {
			//验证签名的语句。
			try {
			
					//创建Recipient对象，验证并解析PKCS#7签名数据
					RecipientBcImpl recipient = new RecipientBcImpl();
					byte[] toSignBuf = toSign.getBytes(encoding);
					
					// signedData is Base64 text that is decoded into the PKCS#7 bytes. A
					// SignatureVerifyException returns 1, while any other exception in this block
					// falls through to the outer catch and returns -1.
					SignerAndEncryptedDigest ret = recipient.verifyAndParsePkcs7(toSignBuf, Base64.decode(signedData));
					
					//由签名者证书数据生成X509Certificate
					cert = X509Certificate.getInstance( ret.getSigner() );
					
					//按指定编码将签名原文转换成字符串
					String plainText = new String(ret.getOriData(), encoding);
					Log.info("\u7f16\u7801 [%s] \u63d0\u53d6\u539f\u6587 [%s]", encoding, plainText);
					
			} catch (SignatureVerifyException e) {
				Log.error("\u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25\u3002\u539f\u6587\u5df2\u906d\u7be1\u6539\u3002", new Object[] {});
				Log.error(e.getMessage(), new Object[] {});
				return 1;
			}
			
			try {
				//通过配置文件获取证书存放路径
				String propertiesName = Msg.getInstance(ResourceLocator.class).getRoot()
						+ SystemUtils.FILE_SEPARATOR + iTrusRaWsConf;
				// The properties are read only after the signature passes, and only CaFileName is
				// used, resolved under the same root as the config file. caFileName is always
				// assigned after this block, because every failure path inside it returns.
				Log.info("\u914d\u7f6e\u6587\u4ef6\u76ee\u5f55[%s]", propertiesName);
				InputStream in = new BufferedInputStream(new FileInputStream(propertiesName));
				
				Properties p = new Properties();
				try (in) {
					p.load(in);
				}
				
				//文件完整路径
				caFileName = Msg.getInstance(ResourceLocator.class).getRoot()
								+ SystemUtils.FILE_SEPARATOR + p.getProperty("CaFileName");
			} catch (Exception e) {
				Log.error("\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25[%s]", e.getMessage());
				return -1;
			}
			
			//匹配证书后缀
			boolean match = RegexUtils.matchesIgnoreCase(caFileName, ".*(.cer|.crt|.pem)$");
			
			//如果证书后缀不匹配返回
			if (match == false) {
				// The case-insensitive pattern accepts names that end in cer, crt or pem after one
				// more character. For example, root.CRT passes, while root.der returns 3.
				Log.error("(addSupportCA)\u7b2c\u4e00\u4e2a\u53c2\u6570\u5fc5\u987b\u662f\u540e\u7f00\u540d\u4e3a.cer\u6216\u8005.crt\u6216\u8005.pem\u7684\u8bc1\u4e66\u6587\u4ef6\u7684\u7edd\u5bf9\u8def\u5f84\uff01");
				return 3;
			}
			// The CA file is registered on every call before the certificate is verified.
			CVM.addSupportCA(caFileName);
			
			//验证证书
			int ret = CVM.verifyCertificate(cert);
			Log.info("\u8bc1\u4e66\u9a8c\u8bc1\u7ed3\u679c\uff0cReturn=[%s]\uff0c", ret);
			
			// Only code 0 lets the method continue. Every other code, including unlisted ones
			// through default, returns 2, and the cases differ only in the message they log.
			switch (ret) {
				case 0:
					Log.info("\u8bc1\u4e66\u72b6\u6001\u6709\u6548\u3002",new Object[]{});
					break;
				case 1:
					Log.error("\u8bc1\u4e66\u5df2\u8fc7\u671f\u3002",new Object[]{});
					return 2;			
				case 2:
					Log.error("\u8bc1\u4e66\u5df2\u540a\u9500\u3002", new Object[]{});
					return 2;			
				case 6:
					Log.error("\u8bc1\u4e66\u88ab\u540a\u9500\u4e14\u5df2\u8fc7\u671f\u3002",new Object[]{});
					return 2;			
				case 3:
					Log.error("\u4e0d\u652f\u6301\u7684\u9881\u53d1\u8005\u3002\u8bf7\u68c0\u67e5cvm.xml\u914d\u7f6e\u6587\u4ef6",new Object[]{});
					return 2;			
				case 4:
					Log.error("\u975e\u6cd5\u9881\u53d1\u8005\u3002",new Object[]{});
					return 2;			
				case 5:
					Log.error("CRL\u4e0d\u53ef\u7528\uff0c\u672a\u77e5\u72b6\u6001\u3002",new Object[]{});
					return 2;			
				case -1:
					Log.error("CVM\u521d\u59cb\u5316\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u914d\u7f6e\u6587\u4ef6\u6216\u7ed9CVM\u589e\u52a0\u652f\u6301\u7684CA\u3002",new Object[]{});
					return 2;	
				default:
					return 2;
			}
			

			//获取证书主题
				
			// 主题名字
			Names certNames = cert.getSubjectNames();
			// 读取主题各段
			commonName = certNames.getItem("CN");
			// The subject is read from cert, which is set only once the signature check has
			// succeeded. CN is logged first, then every subject key.
			Log.info("\u53d6\u8bc1\u4e66\u4e3b\u9898\u5355\u9879\uff0cCN=["+ commonName +"]",new Object[]{});
			
			// 读取主题全部各段		
			Log.info("\u8bc1\u4e66\u4e3b\u9898\u5206\u89e3\u5982\u4e0b\uff1a",new Object[]{});
			// A key may carry several values, so getItems returns a Vector and each element is
			// logged separately.
			for (Enumeration<?> e = certNames.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				Vector<?> values = certNames.getItems(key);
				for (int i = 0; i < values.size(); i++) {
					Log.info("[%s] = [%S]", key, values.elementAt(i));
				}
			}
				
			// Reaching this line means the signature checked out and the certificate status was 0.
			// The subject fields are only logged and are not written to ETF.
			return 0;
		} catch (Exception e) {
			// Any exception not handled above, including failures in CVM or in subject parsing,
			// ends the call with -1.
			Log.error("\u9a8c\u8bc1\u8fc7\u7a0b\u4e2d\u53d1\u751f\u9519\u8bef\u3002" + e.getMessage(), new Object[]{});
			return -1;
		}
	}
	
}
