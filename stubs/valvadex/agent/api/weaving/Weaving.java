// Stand-in for the agent: marks a class that the agent weaves into the driver.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
