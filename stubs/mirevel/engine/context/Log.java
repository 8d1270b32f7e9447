// Stand-in for the mirevel engine's log: formats with String.format and prints.
package mirevel.engine.context;

public class Log {
	public static void info(String format, Object... args) {
		System.out.println(String.format(format, args));
	}

	public static void error(String format, Object... args) {
		System.err.println(String.format(format, args));
	}
}
