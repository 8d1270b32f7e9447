// Stand-in for TopCA's RA client: the port of the RA user API at a WSDL address.
package cn.topca.ra.userapi.util;

import java.net.URL;

import javax.xml.namespace.QName;

import cn.topca.ra.userapi.client.UserAPIService;
import cn.topca.ra.userapi.client.UserAPIServicePortType;

public class GetUserApiUtils {
	public static UserAPIServicePortType getService(String wsdlAddr) throws Exception {
		QName name = new QName(UserAPIServicePortType.NS, "UserAPIService");
		return new UserAPIService(new URL(wsdlAddr), name).getUserAPIServicePort();
	}
}
