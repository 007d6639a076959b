/*
 * Runs a command-line demo of command tracing. It fakes the driver's original body to return {ok:
 * 1}, then publishes a one-server standalone cluster through BaseCluster.updateDescription, which
 * stores it in DefaultServerConnection.weaveClusterDescription. After that, each pair of arguments
 * (database name, command JSON) runs on its own trace context, and the steps recorded there are
 * printed with the result.
 */
package com.mongodb.internal.connection;

import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ClusterType;
import com.mongodb.connection.ServerConnectionState;
import com.mongodb.connection.ServerDescription;
import com.mongodb.connection.ServerType;

import java.util.Collections;

import org.bson.BsonDocument;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Example: plays the agent and the driver. Once the cluster has published a standalone server, it runs
 * each pair of database and command JSON on a traced request.
 */
public class WeaveExample {

	public static void main(String[] args) {
		OriginMethod.body = () -> BsonDocument.parse("{ok: 1}");
		ServerDescription server = ServerDescription.builder().address(new ServerAddress("localhost", 27017))
				.state(ServerConnectionState.CONNECTED).type(ServerType.STANDALONE).build();
		// BaseCluster is abstract, so an empty anonymous subclass is needed to reach
		// updateDescription.
		new BaseCluster() {
		}.updateDescription(new ClusterDescription(ClusterConnectionMode.SINGLE, ClusterType.STANDALONE,
				Collections.singletonList(server)));
		// The test i + 1 < args.length stops at the last full pair, so an odd trailing argument is
		// ignored: with 5 arguments, only pairs (0,1) and (2,3) run.
		for (int i = 0; i + 1 < args.length; i += 2) {
			// ctx is kept because end() detaches the context from the thread, while its steps stay
			// on the object for printing.
			TraceContext ctx = TraceContextManager.start();
			// BsonDocument.parse throws on malformed JSON, which ends the program.
			Object result = new DefaultServerConnection().command(args[i], BsonDocument.parse(args[i + 1]), null,
					null, null, null, true, null, null);
			TraceContextManager.end();
			for (TxSql step : ctx.steps)
				System.out.println(result + " " + step.address + " " + step.text + " param: " + step.param + " "
						+ step.elapsed + " ms");
		}
	}
}
