// Stand-in for TopCA's RA client: a certificate, as the RA user API carries it. There is no KMC here,
// so the encryption-certificate fields stay empty.
package cn.topca.ra.userapi.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CertInfo {
	private String certSignBuf;
	private String certSerialNumber;
	private String certSignBufP7;
	private String certSignBufKmc = "";
	private String certKmcRep1 = "";
	private String certKmcRep2 = "";
	private String certStatus;
	private Integer certReqOverrideValidity;
	private String certNotBefore;
	private String certNotAfter;

	public String getCertSignBuf() {
		return certSignBuf;
	}

	public void setCertSignBuf(String certSignBuf) {
		this.certSignBuf = certSignBuf;
	}

	public String getCertSerialNumber() {
		return certSerialNumber;
	}

	public void setCertSerialNumber(String certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}

	public String getCertSignBufP7() {
		return certSignBufP7;
	}

	public void setCertSignBufP7(String certSignBufP7) {
		this.certSignBufP7 = certSignBufP7;
	}

	public String getCertSignBufKmc() {
		return certSignBufKmc;
	}

	public String getCertKmcRep1() {
		return certKmcRep1;
	}

	public String getCertKmcRep2() {
		return certKmcRep2;
	}

	public String getCertStatus() {
		return certStatus;
	}

	public void setCertStatus(String certStatus) {
		this.certStatus = certStatus;
	}

	public Integer getCertReqOverrideValidity() {
		return certReqOverrideValidity;
	}

	public void setCertReqOverrideValidity(Integer certReqOverrideValidity) {
		this.certReqOverrideValidity = certReqOverrideValidity;
	}

	public String getCertNotBefore() {
		return certNotBefore;
	}

	public void setCertNotBefore(String certNotBefore) {
		this.certNotBefore = certNotBefore;
	}

	public String getCertNotAfter() {
		return certNotAfter;
	}

	public void setCertNotAfter(String certNotAfter) {
		this.certNotAfter = certNotAfter;
	}
}
