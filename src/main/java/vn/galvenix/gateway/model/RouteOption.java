/*
 * One route target: protocol, host, port and instance id, each annotated with a DBPersistent
 * stored name and Updatable, and compared field by field in RouteConfiguration.equals.
 */
package vn.galvenix.gateway.model;

import common.api.APIProtocol;
import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

public class RouteOption {
    @DBPersistent(fieldName = "protocol")
    @Updatable
    public APIProtocol protocol;

    @DBPersistent(fieldName = "host")
    @Updatable
    public String host;

    @DBPersistent(fieldName = "port")
    @Updatable
    public int port;

    @DBPersistent(fieldName = "instance_id")
    @Updatable
    public String instanceId;
}
