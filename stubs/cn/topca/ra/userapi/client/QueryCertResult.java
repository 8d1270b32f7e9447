// Stand-in for TopCA's RA client: what a query by serial number gives.
package cn.topca.ra.userapi.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class QueryCertResult {
	private List<CertInfo> certInfos = new ArrayList<>();
	private List<UserInfo> userInfos = new ArrayList<>();

	public List<CertInfo> getCertInfos() {
		return certInfos;
	}

	public List<UserInfo> getUserInfos() {
		return userInfos;
	}
}
