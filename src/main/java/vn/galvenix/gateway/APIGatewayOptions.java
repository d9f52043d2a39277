/*
 * Settings for starting the gateway: where it listens, which protocol it accepts, the MongoDB
 * database for routes, instances and stats, and how backends are balanced.
 */
package vn.galvenix.gateway;

import com.mongodb.client.MongoDatabase;

import common.api.APIProtocol;

public class APIGatewayOptions {
	public APIProtocol inputProtocol = APIProtocol.HTTP;
	public String listenHost;
	public int listenPort;
	public MongoDatabase mongoDatabase;
	public BalancingOptions balancing = BalancingOptions.ROUND_ROBIN;
}
