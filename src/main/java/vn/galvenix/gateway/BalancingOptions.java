/*
 * Strategies the gateway uses to choose one backend instance among those serving a route.
 */
package vn.galvenix.gateway;

public enum BalancingOptions {
	ROUND_ROBIN,
	STICKY,
	RANDOM,
	LOWEST_LOAD
}
