/*
 * Holds the plugin's parameter-tracing flag, loading it at class initialization and again each
 * time the observer registered under the plugin title runs.
 */
package valvadex.mongodb5_2;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {

	public static String weaving_plugin_title = "weaving@mongodb-5.2";
	public static boolean trace_mongodb_param_enabled = false;
	static {
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}

		});
	}

	protected static void config() {

		Configure conf = Configure.getInstance();
		// Defaults to false when the key is absent.
		trace_mongodb_param_enabled = conf.getBoolean("trace_mongodb_param_enabled", false);

	}
}
