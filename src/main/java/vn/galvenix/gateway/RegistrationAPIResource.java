/*
 * Handles POST registrations at /_apiGateway. It validates the message and its checksum. For each
 * resource name the instance serves, it creates or updates that route's configuration in
 * ConfigDBService, then stores the instance record in InstanceDBService. The gateway heartbeat
 * later picks up the stored routes, so registration changes traffic only through the database. Any
 * exception is logged and answered with ERROR and its message.
 */
package vn.galvenix.gateway;

import com.google.gson.Gson;

import common.api.APIActionHandler;
import common.api.APIRequest;
import common.api.APIResource;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIStatus;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import vn.common.lib.utils.NUtils;
import vn.galvenix.gateway.model.InstanceInfo;
import vn.galvenix.gateway.model.RouteConfiguration;
import vn.galvenix.gateway.model.RouteOption;
import vn.galvenix.gateway.mongodb.ConfigDBService;
import vn.galvenix.gateway.mongodb.InstanceDBService;

public class RegistrationAPIResource extends APIResource {
	private static final Logger LOGGER = Logger.getLogger(RegistrationAPIResource.class);
	
	/**
	 * Upsert keyed by instanceId: an existing record is updated with the current address, version
	 * and resources; otherwise a new one is created with that id.
	 */
	private void updateInstanceInfo(APIRegistrationInformation reg){
		InstanceInfo inf = new InstanceInfo();
		inf.codeVersion = reg.codeVersion;
		inf.host = reg.host;
		inf.port = reg.port;
		inf.resource = reg.resource;
		
		InstanceDBService db = InstanceDBService.getInstance();
		APIResponse<InstanceInfo> getResult = db.get(reg.instanceId);
		if(getResult.status == APIStatus.OK){
			db.update(reg.instanceId, inf);
		}else{
			inf.id = reg.instanceId;
			db.create(inf);
		}
	}

	public RegistrationAPIResource() {
		super("/_apiGateway");
		setAction("POST", new APIActionHandler() {
			@Override
			public void handle(APIRequest req, APIResponder resp) {
				try{
					LOGGER.info("Receive registration: " + req.getContent());
					APIRegistrationInformation reg = new Gson().fromJson(req.getContent(), APIRegistrationInformation.class);
					// A port of 0 counts as missing, since 0 is the int default when the JSON
					// omits the port.
					if(reg.host == null || reg.port == 0 || reg.codeVersion == null || reg.instanceId == null || reg.protocol == null){
						resp.respond(new APIResponse(APIStatus.INVALID, "Invalid registration information. Host & port & codeVersion & instanceId & protocol must not NULL."));
					}else if(reg.checksum == null || !reg.checksum.equals(NUtils.hash(reg.instanceId + "--" + reg.host + "--" + reg.port))){
						resp.respond(new APIResponse(APIStatus.INVALID, "Invalid registration information."));
					}else{
						// A null resource list throws here and ends in the catch block with an
						// ERROR reply.
						for(String res : reg.resource){
							APIResponse<RouteConfiguration> getConfResult = ConfigDBService.getInstance().get(res);
							if(getConfResult.status == APIStatus.OK){
								boolean updated = false;
								RouteConfiguration conf = getConfResult.getFirst();
								RouteOption ropt = null;
								// There is no break, so if several options carry this instanceId,
								// the last one is updated.
								for(RouteOption opt : conf.options){
									if(opt.instanceId.equals(reg.instanceId)){
										ropt = opt;
									}
								}
								if(ropt != null){
									// A known instance is rewritten only when its host or port
									// changed; its code version is not compared.
									if(!ropt.host.equals(reg.host) || ropt.port != reg.port){
										//on difference => update DB
										ropt.host = reg.host;
										ropt.port = reg.port;
										updated = true;
									}
								}else{
									// An unknown instance with a different code version replaces
									// the whole option list. For example, a configuration at 1.0
									// and a registration at 1.1 leave only the new instance
									// routed.
									if(conf.options == null || !reg.codeVersion.equals(conf.codeVersion)){
										//create new List
										conf.options = new ArrayList<>();
										conf.codeVersion = reg.codeVersion;
									}
									ropt = new RouteOption();
									ropt.host = reg.host;
									ropt.instanceId = reg.instanceId;
									ropt.port = reg.port;
									ropt.protocol = reg.protocol;
									conf.options.add(ropt);
									updated = true;
								}
								// A repeat registration with an unchanged address writes nothing
								// to the database.
								if(updated){
									ConfigDBService.getInstance().update(res, conf);
								}
							}else{
								//new
								RouteConfiguration conf = new RouteConfiguration();
								conf.codeVersion = reg.codeVersion;
								conf.id = res;
								conf.options = new ArrayList<>();
								RouteOption opt = new RouteOption();
								opt.host = reg.host;
								opt.instanceId = reg.instanceId;
								opt.port = reg.port;
								opt.protocol = reg.protocol;
								conf.options.add(opt);
								
								ConfigDBService.getInstance().create(conf);
							}
						}
						// The instance record is stored only after all routes are processed, so an
						// exception in any route skips it.
						updateInstanceInfo(reg);
						resp.respond(new APIResponse(APIStatus.OK, "Update route successfully."));
					}
				}catch(Exception ex){
					LOGGER.error(ex.getMessage(), ex);
					resp.respond(new APIResponse(APIStatus.ERROR, ex.getMessage()));
				}
			}
		});
	}
}
