/*
 * Record of one instance: code version, resource list, host and port, each annotated with a
 * DBPersistent stored name and Updatable, on an APIModel keyed by String.
 */
package vn.galvenix.gateway.model;

import common.api.APIModel;
import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

import java.util.List;

public class InstanceInfo extends APIModel<String> {
    @DBPersistent(fieldName = "code_version")
    @Updatable
    public String codeVersion;

    @DBPersistent(fieldName = "resource")
    @Updatable
    public List<String> resource;

    @DBPersistent(fieldName = "host")
    @Updatable
    public String host;

    @DBPersistent(fieldName = "port")
    @Updatable
    public Integer port;
}
