// Stand-in for the agent: its log, here standard error.
package valvadex.agent;

public class Logger {

	public static void println(String id, String message) {
		System.err.println("[" + id + "] " + message);
	}
}
