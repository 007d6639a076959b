// Stand-in for the agent: it puts the driver's original body where call() stands; here call() runs
// the body that whoever plays the driver set.
package valvadex.agent.api.weaving;

import java.util.function.Supplier;

public class OriginMethod {

	public static Supplier<?> body;

	public static Object call() {
		return body.get();
	}
}
