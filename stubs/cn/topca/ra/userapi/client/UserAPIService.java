// Stand-in for TopCA's RA client: the RA user API's JAX-WS service.
package cn.topca.ra.userapi.client;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class UserAPIService extends Service {
	public UserAPIService(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	public UserAPIServicePortType getUserAPIServicePort() {
		return getPort(new QName(UserAPIServicePortType.NS, "UserAPIServicePort"), UserAPIServicePortType.class);
	}
}
