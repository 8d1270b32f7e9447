// Stand-in for the mirevel engine's Msg: gives an instance of the class asked for.
package mirevel.engine.context;

public class Msg {
	public static <T> T getInstance(Class<T> type) throws ReflectiveOperationException {
		return type.getDeclaredConstructor().newInstance();
	}
}
