// Stand-in for the mirevel engine's ETF data space: the values a component sets, by name.
package mirevel.engine.context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Etf {
	static final Map<String, String> VALUES = new LinkedHashMap<>();

	public static void setChildValue(String name, String value) {
		VALUES.put(name, value);
	}

	public static String getChildValue(String name) {
		return VALUES.get(name);
	}
}
