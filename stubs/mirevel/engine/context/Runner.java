// Stand-in for the mirevel engine's part: Runner <class> <component> [name=value ...] calls the component
// with its @Named parameters, then prints the status code it returns and every ETF value set.
package mirevel.engine.context;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

public class Runner {
	public static void main(String[] args) throws Exception {
		Map<String, String> in = new HashMap<>();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			in.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		for (Method m : Class.forName(args[0]).getMethods()) {
			Named named = m.getAnnotation(Named.class);
			if (named == null || !named.value().equals(args[1]) || !Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			Object[] values = new Object[m.getParameterCount()];
			for (int i = 0; i < values.length; i++) {
				values[i] = in.get(m.getParameters()[i].getAnnotation(Named.class).value());
			}
			System.out.println("status=" + m.invoke(null, values));
			Etf.VALUES.forEach((name, value) -> System.out.println(name + "=" + value));
			return;
		}
		throw new IllegalArgumentException("no component " + args[1] + " in " + args[0]);
	}
}
