/*
 * Stored route configuration: a code version plus a list of RouteOption targets, comparable with
 * another configuration.
 */
package vn.galvenix.gateway.model;

import common.api.APIModel;
import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

import java.util.List;

public class RouteConfiguration extends APIModel<String> {
    @DBPersistent(fieldName = "code_version")
    @Updatable
    public String codeVersion;

    @DBPersistent(fieldName = "options")
    @Updatable
    public List<RouteOption> options;

    /**
     * True when the code versions and option counts match and every option here has a counterpart
     * in conf with equal host, port, instanceId and protocol; counterparts are not paired off.
     * codeVersion and both option lists must be non-null.
     */
    public boolean equals(RouteConfiguration conf) {
        if (!codeVersion.equals(conf.codeVersion)) {
            return false;
        }

        if (conf.options.size() != options.size()) {
            return false;
        }

        for (RouteOption opt : options) {
            boolean match = false;
            for (RouteOption o : conf.options) {
                if (o.host.equals(opt.host) && o.port == opt.port && o.instanceId.equals(opt.instanceId) && o.protocol == opt.protocol) {
                    match = true;
                }
            }

            if (!match) {
                return false;
            }
        }

        return true;
    }
}
