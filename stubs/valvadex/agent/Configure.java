// Stand-in for the agent: its configuration, here the JVM's system properties.
package valvadex.agent;

public class Configure {

	private static final Configure instance = new Configure();

	public static Configure getInstance() {
		return instance;
	}

	public boolean getBoolean(String key, boolean def) {
		String value = System.getProperty(key);
		return value == null ? def : Boolean.parseBoolean(value);
	}
}
