/*
 * Tests the woven command interception. Each test replaces the driver's original body with a
 * supplier in OriginMethod.body, calls DefaultServerConnection, and checks the TxSql steps left on
 * a TraceContext or the strings the connection builds. The tests cover sync and async recording,
 * parameter extraction, value formatting, server address text and configuration changes. The
 * WeaveConf flag, the two weave fields, OriginMethod.body and the thread's context are static or
 * thread-wide and outlive a single test.
 */
package com.mongodb.internal.connection;

import static com.mongodb.connection.ServerConnectionState.CONNECTED;
import static org.junit.Assert.*;

import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ClusterType;
import com.mongodb.connection.ServerDescription;
import com.mongodb.connection.ServerType;
import com.mongodb.internal.async.SingleResultCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.BsonDocument;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.mongodb5_2.WeaveConf;

public class WeavingTest {

	/**
	 * The expected text shows only the find name unless parameters are enabled; then the filter
	 * becomes ? and its value becomes the parameter, while limit stays inline.
	 */
	static final BsonDocument FIND = BsonDocument.parse("{find: 'orders', filter: {a: 1}, limit: 1}");

	/**
	 * JUnit creates a fresh instance, and so a fresh connection, for each test method.
	 */
	DefaultServerConnection connection = new DefaultServerConnection();

	/**
	 * Clears the static settings so that a value set by one test, such as an enabled parameter
	 * flag or a cluster description, cannot change another test's expected text or address.
	 */
	@Before
	public void reset() {
		WeaveConf.trace_mongodb_param_enabled = false;
		DefaultServerConnection.weaveClusterDescription = null;
		DefaultServerConnection.weaveDatabaseAddress = null;
	}

	Object command(BsonDocument command) {
		// The database name "shop" is expected as the prefix of the recorded text.
		return connection.command("shop", command, null, null, null, null, true, null, null);
	}

	@Test
	public void syncCommandIsRecordedWhetherItReturnsOrThrows() {
		TraceContext ctx = TraceContextManager.start();
		BsonDocument ok = BsonDocument.parse("{ok: 1}");
		// The 30 ms sleep gives the elapsed check below a lower bound to test against.
		OriginMethod.body = () -> {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
			return ok;
		};
		assertSame(ok, command(FIND));
		// With neither a cluster description nor a set address, the address is expected to be
		// "mongodb".
		assertEquals("mongodb", ctx.steps.get(0).address);
		assertEquals("shop {\"find\":orders}", ctx.steps.get(0).text);
		assertTrue(ctx.steps.get(0).elapsed >= 30);
		RuntimeException down = new IllegalStateException("down");
		// A throwing body must reach the caller as the same exception, and a second step is still
		// expected, so the size becomes 2.
		OriginMethod.body = () -> {
			throw down;
		};
		try {
			command(FIND);
			fail();
		} catch (RuntimeException e) {
			assertSame(down, e);
		}
		assertEquals(2, ctx.steps.size());
	}

	@Test
	public void nothingIsRecordedWithoutContextOrForAnEmptyCommand() {
		TraceContext ctx = TraceContextManager.start();
		OriginMethod.body = () -> "ok";
		// An empty command still returns the body's result but adds no step.
		assertEquals("ok", command(new BsonDocument()));
		// After end() the thread has no context, so the next call has nowhere to record; ctx is
		// still checked to show that both calls left it empty.
		TraceContextManager.end();
		command(FIND);
		assertTrue(ctx.steps.isEmpty());
	}

	/**
	 * commandAsync is expected to record for three of the four callbacks passed below; these
	 * classes differ only by name and supertype.
	 */
	static class AsyncOperationHelper implements SingleResultCallback<Object> {
		public void onResult(Object result, Throwable t) {
		}
	}

	static class MixedBulkWriteOperation extends AsyncOperationHelper {
	}

	static class CommandOperationHelper extends AsyncOperationHelper {
	}

	@Test
	public void asyncCommandIsRecordedOnTheContextOfTheCallerThatGotItsConnection() throws Exception {
		// The proxy answers equals by identity and hashCode with 0, which is enough for it to
		// serve as a key in the pool's WeakHashMap.
		InternalConnection pooled = (InternalConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { InternalConnection.class },
				(proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : 0);
		// Reflection puts the proxy into the connection's private wrapped field, the same object
		// that remember registers below.
		Field wrapped = DefaultServerConnection.class.getDeclaredField("wrapped");
		wrapped.setAccessible(true);
		wrapped.set(connection, pooled);
		OriginMethod.body = () -> null;
		TraceContext ctx = TraceContextManager.start();
		InternalConnection[] handed = new InternalConnection[1];
		// remember captures the current context when it is created; onResult maps pooled to that
		// context and then forwards the connection, as the next assertion confirms.
		DefaultConnectionPool.remember((result, t) -> handed[0] = result).onResult(pooled, null);
		assertSame(pooled, handed[0]);
		// Ending the context before commandAsync means any step must come from the context stored
		// for the pooled connection, not from the thread.
		TraceContextManager.end();
		for (SingleResultCallback<Object> callback : Arrays.<SingleResultCallback<Object>> asList(new AsyncOperationHelper(),
				new MixedBulkWriteOperation(), new CommandOperationHelper(), (result, t) -> {
				}))
			connection.commandAsync("shop", FIND, null, null, null, null, true, null, null, callback);
		assertEquals(3, ctx.steps.size());
		// handed out later to an untraced caller, the connection loses the old context
		DefaultConnectionPool.remember((result, t) -> {
		}).onResult(pooled, null);
		assertNull(DefaultConnectionPool.getContext(pooled));
	}

	@Test
	public void textTakesTheFilterAsParameterWhenEnabled() {
		// With the flag on, sqlAndParamBuild returns the text at index 0 and the extracted filter
		// at index 1.
		WeaveConf.trace_mongodb_param_enabled = true;
		String[] on = connection.sqlAndParamBuild("shop", FIND);
		assertEquals("shop {\"find\":orders, \"filter\":?, \"limit\":1}", on[0]);
		assertEquals("{\"a\": 1}", on[1]);
	}

	@Test
	public void valuesAreWrittenByType() {
		BsonDocument values = BsonDocument.parse("{d: {a: 1}, s: 's', i: 1, l: {$numberLong: '2'}, f: 1.5, b: true,"
				+ " t: {$date: 5}, x: {$binary: 'Af8=', $type: '00'}, y: {$symbol: 'y'}, r: {$regex: '^a', $options: 'i'},"
				+ " j: {$code: 'f()'}, n: null}");
		List<String> texts = new ArrayList<>();
		for (String key : values.keySet())
			texts.add(connection.toString(values.get(key)));
		// A null value is expected to produce an "Unsupported type" message rather than throw.
		assertEquals(Arrays.asList("{\"a\": 1}", "s", "1", "2", "1.5", "true", "5", "[1, -1]", "y", "^a", "f()",
				"Unsupported type: NULL"), texts);
	}

	@Test
	public void commandsCarryTheClusterServersElseTheSetAddress() {
		TraceContext ctx = TraceContextManager.start();
		OriginMethod.body = () -> null;
		new BaseCluster() {
		}.updateDescription(new ClusterDescription(ClusterConnectionMode.MULTIPLE, ClusterType.REPLICA_SET,
				Arrays.asList(server("db1", 27017, ServerType.REPLICA_SET_PRIMARY),
						server("db2", 27018, ServerType.REPLICA_SET_SECONDARY))));
		command(FIND);
		// Servers are expected as host:port[TYPE], joined by commas in the description's list
		// order.
		assertEquals("db1:27017[REPLICA_SET_PRIMARY],db2:27018[REPLICA_SET_SECONDARY]", ctx.steps.get(0).address);
		// Without a cluster description, getMongoAddress is expected to fall back to
		// weaveDatabaseAddress.
		DefaultServerConnection.weaveClusterDescription = null;
		DefaultServerConnection.weaveDatabaseAddress = "db0:27017";
		assertEquals("db0:27017", connection.getMongoAddress());
	}

	static ServerDescription server(String host, int port, ServerType type) {
		return ServerDescription.builder().address(new ServerAddress(host, port)).state(CONNECTED).type(type).build();
	}

	@Test
	public void configChangeFlipsTheParameterSetting() {
		// ConfObserver.run runs every registered observer, and the flag is expected to follow the
		// system property.
		System.setProperty("trace_mongodb_param_enabled", "true");
		ConfObserver.run();
		assertTrue(WeaveConf.trace_mongodb_param_enabled);
		System.clearProperty("trace_mongodb_param_enabled");
		// Once the property is cleared, the flag is expected to return to false.
		ConfObserver.run();
		assertFalse(WeaveConf.trace_mongodb_param_enabled);
	}
}
