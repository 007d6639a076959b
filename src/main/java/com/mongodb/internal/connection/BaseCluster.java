package com.mongodb.internal.connection;

import com.mongodb.connection.ClusterDescription;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

/**
 * Single- and multi-server clusters call updateDescription on each change, so recorded commands
 * carry the cluster's servers.
 */
@Weaving
public abstract class BaseCluster {

	protected void updateDescription(ClusterDescription newDescription) {
		DefaultServerConnection.weaveClusterDescription = newDescription;
		OriginMethod.call();
	}
}
