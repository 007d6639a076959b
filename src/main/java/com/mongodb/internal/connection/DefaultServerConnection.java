/*
 * Times MongoDB commands, both blocking and async, and when a trace context is found it reports
 * the command's text, a parameter string, the elapsed milliseconds and a server address string
 * through TxSql.sql. command gets its context from TraceContextManager, and commandAsync looks one
 * up in DefaultConnectionPool by the wrapped connection. Both build the text with
 * sqlAndParamBuild, which renders values with toString, and take the address from getMongoAddress,
 * which reads two static fields shared by every instance. Reporting runs in finally, so it also
 * happens when the command throws.
 */
package com.mongodb.internal.connection;

import com.mongodb.ReadPreference;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ServerDescription;
import com.mongodb.internal.async.SingleResultCallback;
import com.mongodb.lang.Nullable;

import java.util.Arrays;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.FieldNameValidator;
import org.bson.codecs.Decoder;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.mongodb5_2.WeaveConf;

@Weaving
public class DefaultServerConnection {

	/**
	 * Key for looking up the trace context of an async command in DefaultConnectionPool.
	 */
	private InternalConnection wrapped;

	/**
	 * Static and set outside this class, so every connection reports the same address;
	 * getMongoAddress prefers weaveClusterDescription over this.
	 */
	public static String weaveDatabaseAddress;
	public static ClusterDescription weaveClusterDescription;

	public <T> T command(String database, BsonDocument command, FieldNameValidator commandFieldNameValidator,
			@Nullable ReadPreference readPreference, Decoder<T> commandResultDecoder, OperationContext operationContext,
			boolean responseExpected, @Nullable SplittablePayload payload,
			@Nullable FieldNameValidator payloadFieldNameValidator) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Milliseconds from nanoTime, which is monotonic; the difference is cast to int.
		long begin = System.nanoTime() / 1000000;
		try {
			return (T) OriginMethod.call();
		} finally {
			if (ctx != null) {
				int elapsed = (int) (System.nanoTime() / 1000000 - begin);
				try {
					String[] sq = sqlAndParamBuild(database, command);
					TxSql.sql(ctx, this.getMongoAddress(), sq[0], sq[1], elapsed, null);
					// Cleared once the command is recorded.
					ctx.rs_async_sql = null;
				} catch (Throwable th) {
					Logger.println("mongodb-5.2", th.getMessage());
				}
			}
		}
	}

	public <T> void commandAsync(String database, BsonDocument command,
			FieldNameValidator commandFieldNameValidator, @Nullable ReadPreference readPreference,
			Decoder<T> commandResultDecoder, OperationContext operationContext, boolean responseExpected,
			@Nullable SplittablePayload payload, @Nullable FieldNameValidator payloadFieldNameValidator,
			SingleResultCallback<T> callback) {

		TraceContext ctx = DefaultConnectionPool.getContext(wrapped);
		long begin = System.nanoTime() / 1000000;
		try {
			OriginMethod.call();
		} finally {
			// only record calls issued through the driver's operation helpers
			if ((callback.getClass().getSimpleName().startsWith("AsyncOperationHelper")
					|| callback.getClass().getSimpleName().startsWith("MixedBulkWriteOperation")
					|| callback.getClass().getSimpleName().startsWith("CommandOperationHelper")) && ctx != null) {
				int elapsed = (int) (System.nanoTime() / 1000000 - begin);
				try {
					String[] sq = sqlAndParamBuild(database, command);
					TxSql.sql(ctx, this.getMongoAddress(), sq[0], sq[1], elapsed, null);
					ctx.rs_async_sql = null;
				} catch (Throwable th) {
					Logger.println("mongodb-5.2", th.getMessage());
				}
			}
		}
	}

	public String getMongoAddress() {

		StringBuilder sb = new StringBuilder();
		// Example: a primary and a secondary give
		// "h1:27017[REPLICA_SET_PRIMARY],h2:27017[REPLICA_SET_SECONDARY]"; an empty server list
		// gives "" rather than a fallback.
		if (weaveClusterDescription != null) {

			int count = weaveClusterDescription.getServerDescriptions().size();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					ServerDescription sd = weaveClusterDescription.getServerDescriptions().get(i);
					if (sd != null) {
						if (i > 0)
							sb.append(",");
						sb.append(sd.getAddress());
						sb.append("[").append(sd.getType()).append("]");
					}
				}
			}
		} else if (weaveDatabaseAddress != null) {

			sb = new StringBuilder(weaveDatabaseAddress);
		} else {
			// Fallback when neither static field has been set.
			sb = new StringBuilder("mongodb");
		}

		return sb.toString();
	}

	/**
	 * Renders a value for the trace text: strings lose their quotes, arrays use List.toString,
	 * binary becomes a byte list, and any other type becomes "Unsupported type: " plus its name.
	 */
	public String toString(final BsonValue bsonValue) {
		String text = "";
		BsonType bsonType = bsonValue.getBsonType();
		switch (bsonType) {
		case DOCUMENT:
			text = bsonValue.asDocument().toJson();
			break;
		case ARRAY:
			text = bsonValue.asArray().getValues().toString();
			break;
		case STRING:
			text = bsonValue.asString().getValue();
			break;
		case INT32:
			text = Integer.toString(bsonValue.asInt32().getValue());
			break;
		case INT64:
			text = Long.toString(bsonValue.asInt64().getValue());
			break;
		case DOUBLE:
			text = Double.toString(bsonValue.asDouble().getValue());
			break;
		case BOOLEAN:
			text = Boolean.toString(bsonValue.asBoolean().getValue());
			break;
		case OBJECT_ID:
			text = bsonValue.asObjectId().toString();
			break;
		case DATE_TIME:
			text = Long.toString(bsonValue.asDateTime().getValue());
			break;
		case BINARY:
			text = Arrays.toString(bsonValue.asBinary().getData());
			break;
		case SYMBOL:
			text = bsonValue.asSymbol().getSymbol();
			break;
		case REGULAR_EXPRESSION:
			text = bsonValue.asRegularExpression().getPattern();
			break;
		case JAVASCRIPT:
			text = bsonValue.asJavaScript().getCode();
			break;
		default:
			text = "Unsupported type: " + bsonType;
		}
		return text;
	}

	public String[] sqlAndParamBuild(String database, BsonDocument command) {
		// Keys come in the document's order, so keys[0] is the command name.
		Object[] keys = command.keySet().toArray();
		StringBuilder msg = new StringBuilder();
		StringBuilder param = new StringBuilder();
		msg.append(database).append(" ");
		msg.append("{");
		// Example: database "app" with {find: "users", filter: {age: 1}} gives "app {"find":users,
		// "filter":?}" with param {"age": 1}; with the flag off only "app {"find":users}" is
		// built.
		if (WeaveConf.trace_mongodb_param_enabled) {
			for (int i = 0; i < keys.length; i++) {
				if (i > 0)
					msg.append(", ");
				String value = this.toString(command.get(keys[i]));
				// the filter value is reported as a bind parameter
				if ("filter".equals(keys[i])) {
					param.append(value);
					msg.append("\"").append(keys[i]).append("\"").append(":?");
				} else
					msg.append("\"").append(keys[i]).append("\"").append(":").append(value);
			}
		} else {
			// An empty command document throws here, and the callers log that instead of
			// reporting.
			String value = this.toString(command.get(keys[0]));
			msg.append("\"").append(keys[0]).append("\"").append(":").append(value);
		}
		msg.append("}");
		// sq[0] is the statement text and sq[1] the filter text, which is empty when the flag is
		// off or there is no filter.
		String[] sq = new String[2];
		sq[0] = msg.toString();
		sq[1] = param.toString();
		return sq;
	}
}
