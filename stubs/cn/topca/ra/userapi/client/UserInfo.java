// Stand-in for TopCA's RA client: the applicant, as the RA user API carries it.
package cn.topca.ra.userapi.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class UserInfo {
	private String userName;
	private String userEmail;
	private String userOrganization;
	private String userOrgunit;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserOrganization() {
		return userOrganization;
	}

	public void setUserOrganization(String userOrganization) {
		this.userOrganization = userOrganization;
	}

	public String getUserOrgunit() {
		return userOrgunit;
	}

	public void setUserOrgunit(String userOrgunit) {
		this.userOrgunit = userOrgunit;
	}
}
