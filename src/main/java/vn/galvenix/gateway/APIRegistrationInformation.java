/*
 * Registration message that a service instance sends to the gateway as JSON. Its checksum must
 * match the hash of instanceId, host and port.
 */
package vn.galvenix.gateway;

import common.api.APIProtocol;

import java.util.List;

public class APIRegistrationInformation {
	public APIProtocol protocol;
	public String host;
	public int port;
	public String codeVersion;
	public String instanceId;
	public List<String> resource;
	public String checksum;
	
}
