// Stand-in for the agent: an SQL step, added to its trace context.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public class TxSql {

	public String address, text, param;
	public int elapsed;

	public static void sql(TraceContext ctx, String address, String text, String param, int elapsed, Throwable error) {
		TxSql step = new TxSql();
		step.address = address;
		step.text = text;
		step.param = param;
		step.elapsed = elapsed;
		ctx.steps.add(step);
	}
}
