// Stand-in for the agent: the trace context of the current thread.
package valvadex.agent.trace;

public class TraceContextManager {

	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static TraceContext start() {
		local.set(new TraceContext());
		return local.get();
	}

	public static void end() {
		local.remove();
	}
}
