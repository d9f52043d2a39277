/*
 * Registers a service instance with the gateway through one shared client. init points the client
 * at the gateway's host and port; register then signs the instance's identity with a checksum and
 * posts it as JSON to the gateway's registration resource. init must run before register, because
 * the HTTP client is only created there.
 */
package vn.galvenix.gateway;

import com.google.gson.Gson;

import common.api.APIClient;
import common.api.APIFactory;
import common.api.APIOutRequest;
import common.api.APIProtocol;
import common.api.APIResponse;

import vn.common.lib.utils.NUtils;

public class APIGatewayClient {
	/**
	 * APIGatewayClientHolder is loaded on the first execution of APIGatewayClient.getInstance() 
	 * or the first access to APIGatewayClientHolder.INSTANCE, not before.
	 */
	private static class APIGatewayClientHolder {
		private static final APIGatewayClient INSTANCE = new APIGatewayClient();
	}

	public static APIGatewayClient getInstance() {
		return APIGatewayClientHolder.INSTANCE;
	}
	
	APIClient client;
	private APIGatewayClient(){
	}
	
	public void init(String host, int port){
		client = APIFactory.createAPIClient(APIProtocol.HTTP, "http://" + host + ":" + port + "/", Object.class);
	}
	
	public void register(APIRegistrationInformation regInfo){
		// The checksum joins instanceId, host and port with "--" separators. The gateway
		// recomputes the same string and rejects the registration when the two differ.
		regInfo.checksum = NUtils.hash(regInfo.instanceId + "--" + regInfo.host + "--" + regInfo.port);
		APIOutRequest req = new APIOutRequest();
		req.method = "POST";
		req.content = new Gson().toJson(regInfo);
		req.resource = "_apiGateway";
		APIResponse result = client.call(req);
		System.out.println("APIGateway registration result: " + result.getRawText());
	}
}
