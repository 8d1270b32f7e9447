// Stand-in for the mirevel engine's ResourceLocator: the root that conf/ is under, the working directory.
package mirevel.util;

public class ResourceLocator {
	public String getRoot() {
		return System.getProperty("user.dir");
	}
}
