// Stand-in for the agent: the trace of one request and the steps recorded on it.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.api.trace.TxSql;

public class TraceContext {

	public Object rs_async_sql;
	public List<TxSql> steps = new ArrayList<TxSql>();
}
