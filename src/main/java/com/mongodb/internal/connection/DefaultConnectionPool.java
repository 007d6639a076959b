package com.mongodb.internal.connection;

import com.mongodb.internal.async.SingleResultCallback;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Ties each connection handed out by getAsync to the trace context of the thread that asked for it.
 */
@Weaving
public class DefaultConnectionPool {

	private static final Map<InternalConnection, TraceContext> contexts = Collections
			.synchronizedMap(new WeakHashMap<InternalConnection, TraceContext>());

	public void getAsync(OperationContext operationContext, SingleResultCallback<InternalConnection> callback) {
		callback = remember(callback);
		OriginMethod.call();
	}

	/**
	 * The driver may call the callback on another thread; an untraced caller clears the old context.
	 */
	static SingleResultCallback<InternalConnection> remember(final SingleResultCallback<InternalConnection> callback) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		return new SingleResultCallback<InternalConnection>() {
			public void onResult(InternalConnection connection, Throwable t) {
				if (ctx != null)
					contexts.put(connection, ctx);
				else
					contexts.remove(connection);
				callback.onResult(connection, t);
			}
		};
	}

	public static TraceContext getContext(InternalConnection connection) {
		return contexts.get(connection);
	}
}
