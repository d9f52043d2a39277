/*
 * Runs an API gateway whose container holds one proxy resource per route configuration stored in
 * MongoDB, plus the registration resource. A background thread reloads all route configurations
 * every 500 ms. It either patches the live container or builds a new one and swaps it in. Each
 * proxied request picks a backend client under the configured balancing strategy, forwards the
 * request and selected headers, and relays the reply according to its X-Response-Type header. It
 * then pushes a timing entry to the stats worker. Requests with no matching resource get a
 * NOT_FOUND reply from the default handler.
 */
package vn.galvenix.gateway;

import com.google.gson.Gson;
import com.mongodb.client.MongoClients;
import com.mongodb.model.partition.PartitionType;

import common.api.APIActionHandler;
import common.api.APIClient;
import common.api.APIContainer;
import common.api.APIFactory;
import common.api.APIOutRequest;
import common.api.APIProtocol;
import common.api.APIRequest;
import common.api.APIResource;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.APIStatus;
import common.api.annotation.APIMethod;
import common.api.impl.GsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import vn.galvenix.gateway.model.RouteConfiguration;
import vn.galvenix.gateway.model.RouteOption;
import vn.galvenix.gateway.mongodb.ConfigDBService;
import vn.galvenix.gateway.mongodb.InstanceDBService;
import vn.galvenix.gateway.mongodb.StatsDBService;
import vn.galvenix.gateway.stats.RequestEntry;
import vn.galvenix.gateway.stats.StatsWorker;

public class APIGatewayServer {
	
	private static final Logger PROFILER = Logger.getLogger("profiler");
	private static final Logger REQUEST = Logger.getLogger("request");
	private static final Gson GSON = GsonUtils.GSON_UTCDATE_NORMNUMBER;
	
	APIServer proxyServer;
	APIContainer container;
	APIGatewayOptions options;
	
	/**
	 * Maps each route id to the configuration currently served. The heartbeat compares each reload
	 * against it to decide between patching and rebuilding.
	 */
	Map<String, RouteConfiguration> resourceMapping;
	Thread routeConfigHeartBeat;
	StatsWorker statsWorker;
	Lock lock;
	
	/** Arguments: listen host, listen port, MongoDB connection string, database name, [BalancingOptions]. */
	public static void main(String[] args) throws IOException {
		APIGatewayOptions options = new APIGatewayOptions();
		options.listenHost = args[0];
		options.listenPort = Integer.parseInt(args[1]);
		options.mongoDatabase = MongoClients.create(args[2]).getDatabase(args[3]);
		// The balancing name must match an enum constant exactly, or valueOf throws. Without a
		// fifth argument the ROUND_ROBIN default from the options stays.
		if(args.length > 4)
			options.balancing = BalancingOptions.valueOf(args[4]);
		createAPIGateway(options).start();
	}
	
	public static APIGatewayServer createAPIGateway(APIGatewayOptions options){
		return new APIGatewayServer(options);
	}
	
	/**
	 * Posts registration info as JSON to the given resource of a gateway endpoint and returns the
	 * reply. Unlike the client class it computes no checksum, so the checksum is sent as already
	 * set in info.
	 */
	public static APIResponse register(String resource, String gatewayEndpoint, APIRegistrationInformation info){
		APIClient<Object> client = APIFactory.createAPIClient(APIProtocol.HTTP, gatewayEndpoint, Object.class);
		APIOutRequest req = new APIOutRequest();
		req.content = new Gson().toJson(info);
		req.resource = resource;
		req.method = "POST";
		return client.call(req);
	}
	
	/**
	 * Per-backend state: loadValue is the duration in milliseconds of the last proxied call, and
	 * lastPick is the wall-clock time the backend was last chosen.
	 */
	private static class ClientManager {
		public RouteOption regInfo;
		public APIClient<Object> client;
		public long loadValue;
		public long lastPick;
	}
	
	/**
	 * Proxy for one route: it holds a client per backend option and forwards every GET, POST, PUT
	 * and DELETE to one of them.
	 */
	private class ProxyPassResource extends APIResource {
		private List<ClientManager> clients;
		private BalancingOptions bOptions;
		private String currentCodeVersion;
		private RouteConfiguration routeConf;
		private int rrIndex;
		
		public ProxyPassResource(String _name, RouteConfiguration _routeConf, BalancingOptions _balancingOptions ) {
			super(_name);
			this.routeConf = _routeConf;
			clients = new ArrayList<>();
			for(RouteOption regInfo : _routeConf.options){
				ClientManager cManager = new ClientManager();
				cManager.client = APIFactory.createAPIClient(regInfo.protocol,
						regInfo.protocol.name().toLowerCase() + "://" + regInfo.host + ":" + regInfo.port, Object.class);
				cManager.regInfo = regInfo;
				clients.add(cManager);
			}
			this.bOptions = _balancingOptions;
			rrIndex = 0;
		}
		
		public void addNew(APIRegistrationInformation _regInfo){
			ClientManager cManager = new ClientManager();
			cManager.client = APIFactory.createAPIClient(_regInfo.protocol,
					_regInfo.protocol.name().toLowerCase() + "://" + _regInfo.host + ":" + _regInfo.port, Object.class);
			// A registration with a code version other than the last one added drops all existing
			// clients, so only the newest version receives traffic. The first call always starts a
			// fresh list, because currentCodeVersion starts null.
			if(currentCodeVersion == null || !currentCodeVersion.equals(_regInfo.codeVersion)){
				//clear old list
				clients = new ArrayList<>();
				currentCodeVersion = _regInfo.codeVersion;
			}
			clients.add(cManager);
		}
		
		public void remove(APIRegistrationInformation _regInfo){
			// Backends are matched on host and port only. The loop stops at the first match, so at
			// most one entry is removed.
			for(ClientManager client : clients){
				if((client.regInfo.host == null ? _regInfo.host == null : client.regInfo.host.equals(_regInfo.host))
						&& client.regInfo.port == _regInfo.port){
					clients.remove(client);
					break;
				}
			}
		}
		
		/**
		 * Synchronized so concurrent requests don't interleave updates of rrIndex and lastPick.
		 * With no strategy set it falls back to RANDOM. With zero or one client it skips the
		 * strategy, and a sole client's lastPick is then not updated.
		 */
		private synchronized ClientManager pickClient(){
			if(bOptions == null){
				bOptions = BalancingOptions.RANDOM;
			}
			if(clients.isEmpty()){
				return null;
			}
			if(clients.size() == 1){
				return clients.get(0);
			}
			long currentTime = System.currentTimeMillis();
			ClientManager mng = null;
			switch (bOptions) {
			case RANDOM:
				int rand = (int)(Math.random() * clients.size());
				mng = clients.get(rand);
				break;
			case ROUND_ROBIN:
				// The index advances before use, so with three clients successive picks are 1, 2,
				// 0, 1 and so on.
				rrIndex = (rrIndex + 1) % clients.size();
				mng = clients.get(rrIndex);
				break;
			case LOWEST_LOAD:
				for(ClientManager cm : clients){
					// Strict less-than keeps the earliest of tied clients, so equal loadValues
					// resolve to the first in list order.
					if(mng == null || cm.loadValue < mng.loadValue){
						mng = cm;
					}
				}
				break;
			case STICKY:
				for(ClientManager cm : clients){
					// Takes the first client in list order whose last call took under 500 ms, or
					// whose last pick plus last duration is already past. For example, loadValue
					// 800 and lastPick 1000 make it eligible once the clock passes 1800. If none
					// qualifies, null is returned and the request gets an ERROR reply.
					if(cm.loadValue < 500 || cm.lastPick + cm.loadValue < currentTime){
						mng = cm;
						break;
					}
				}
				break;
			default:
				break;
			}
			if(mng != null)
				mng.lastPick = currentTime;
			
			return mng;
		}
		
		private void processRequest(APIRequest req, APIResponder resp) {
			ClientManager mng = pickClient();
			if(mng == null){
				resp.respond(new APIResponse(APIStatus.ERROR, "No endpoint for " + req.getResource()));
				return;
			}
			long reqTime = System.currentTimeMillis();
			long nano = System.nanoTime();
			APIClient<Object> client = mng.client;
			APIResponse innerResp = null;
			APIOutRequest outReq = new APIOutRequest(req);
			// Headers that an earlier stage stored under the ForwardHeaders attribute, as a
			// name-to-value map, are copied onto the outgoing request.
			Object obj = req.getAttribute("ForwardHeaders");
			if(obj != null){
				Map<String, String> map = (Map<String, String>)obj;
				Set<String> keySet = map.keySet();
				for(String headerName : keySet)
					outReq.putHeader(headerName, map.get(headerName));
			}
			
			// A failed call is logged and leaves innerResp null, which produces an ERROR reply
			// below.
			try{
				innerResp = client.call(outReq);
			}catch(Exception ex){
				PROFILER.error(ex.getMessage(), ex);
			}
			REQUEST.info("Call: " + client.getEnpointURI() + "\n\t\t\t\t\t\t\t " + GSON.toJson(outReq) + "\n\t\t\t\t\t\t\t "
					+ (innerResp != null ? innerResp.getRawText() : "NULL") );
			
			if(innerResp != null){
				String rt = "NULL";
				Map headers = innerResp.getHeaders();
				if(headers != null){
					Object header = headers.get("X-Response-Type");
					if(header != null)
						rt = String.valueOf(header);
				}
				// JSON and Text replies are passed on as raw text. APIResponse, any other value,
				// or no header (the "NULL" default) relays the response object as is.
				switch (rt) {
				case "JSON":
				case "Text":
					resp.respondText(innerResp.getRawText());
					break;
				case "APIResponse":
				default:
					resp.respond(innerResp);
				}
			}else{
				resp.respond(new APIResponse(APIStatus.ERROR, "Endpoint API return NULL object."));
			}
			// Timing covers the backend call and the reply to the client. For example, 1,250,000
			// ns gives loadValue 1 (integer milliseconds) and processingTime 1.25.
			long elapsed = System.nanoTime() - nano;
			
			mng.loadValue = elapsed / 1000000;
			RequestEntry entry = new RequestEntry();
			entry.method = req.getMethod();
			entry.path = req.getResource();
			entry.processingTime = elapsed / 1e6;
			entry.reqTime = reqTime;
			statsWorker.push(entry);
		}

		@APIMethod(name="GET")
		public void onGet(APIRequest req, APIResponder resp) {
			processRequest(req, resp);
		}

		@APIMethod(name="POST")
		public void onPost(APIRequest req, APIResponder resp) {
			processRequest(req, resp);
		}
		
		@APIMethod(name="PUT")
		public void onPut(APIRequest req, APIResponder resp) {
			processRequest(req, resp);
		}
		
		@APIMethod(name="DELETE")
		public void onDelete(APIRequest req, APIResponder resp) {
			processRequest(req, resp);
		}
	}
	
	/**
	 * The database services are initialized before the heartbeat thread starts at the end of this
	 * constructor, since its first pass queries ConfigDBService. The registration resource is
	 * present from the start, so instances can register before any route is loaded.
	 */
	private APIGatewayServer(APIGatewayOptions _options){
		ConfigDBService.getInstance().initDB(_options.mongoDatabase);
		InstanceDBService.getInstance().initDB(_options.mongoDatabase);
		container = new APIContainer();
		container.addResource(new RegistrationAPIResource());
		resourceMapping = new ConcurrentHashMap<>();
		
		options = _options;
		statsWorker = new StatsWorker();
		lock = new ReentrantLock();
		StatsDBService.getInstance().setDatabase(_options.mongoDatabase, PartitionType.YEAR);
		proxyServer = APIFactory.createAPIServer(_options.inputProtocol);
		proxyServer.setDefaultHandler(new APIActionHandler() {
			
			@Override
			public void handle(APIRequest request, APIResponder responder) {
				responder.respond(new APIResponse(APIStatus.NOT_FOUND, "Bad gateway for " + request.getResource()));
			}
		});
		
		proxyServer.setConfiguration(_options.listenHost, _options.listenPort);
		proxyServer.setContainer(container);
		
		if(routeConfigHeartBeat == null){
			routeConfigHeartBeat = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each pass queries every route configuration. A status other than OK leaves
					// the current routes untouched. Any exception is printed, and the loop retries
					// after the 500 ms sleep.
					while(!Thread.interrupted()){
						try {
							APIContainer tmpContainer = new APIContainer();
							Map<String, RouteConfiguration> tmpMapping = new HashMap<>();
							APIResponse<RouteConfiguration> getRouteResult = ConfigDBService.getInstance().query(null, 0, Integer.MAX_VALUE, false);
							if(getRouteResult.status == APIStatus.OK){
								// notSame marks a structural change: an id not yet mapped, or a
								// different count. For example, mapped {a,b} against loaded {a} is
								// a removal, and against {a,b,c} an addition.
								boolean notSame = false;
								for(RouteConfiguration rconf : getRouteResult.data){
									RouteConfiguration exist = resourceMapping.get(rconf.id);
									if(exist == null){
										//Add new in config
										notSame = true;
										break;
									}
								}
								if(!notSame)
									notSame = resourceMapping.size() != getRouteResult.data.size();
								// On a structural change every route is rebuilt into the temporary
								// container. Otherwise only routes whose configuration differs by
								// equals are replaced in the live container and mapping.
								for(RouteConfiguration rconf : getRouteResult.data){
									RouteConfiguration exist = resourceMapping.get(rconf.id);
									if(notSame || exist == null || !exist.equals(rconf)){
										ProxyPassResource ppr = new ProxyPassResource(rconf.id, rconf, options.balancing);
										if(notSame){
											tmpMapping.put(rconf.id, rconf);
											tmpContainer.addResource(ppr);
										}else{
											resourceMapping.put(rconf.id, rconf);
											container.addResource(ppr);
										}
										
										PROFILER.info("Add new resource " + rconf.id
												+ " => METHOD: " + new Gson().toJson(ppr.actionMap.keySet()) 
												+ "\n   ROUTE TO: " + new Gson().toJson(rconf.options));
									}
								}
								
								if(notSame){
									PROFILER.info("Not same with previous !!!");
									PROFILER.info("Size = " + tmpMapping.size());
									// The new container starts empty, so the registration resource
									// is added again before the new container replaces the live
									// one on the server.
									tmpContainer.addResource(new RegistrationAPIResource());
									container = tmpContainer;
									proxyServer.setContainer(container);
									resourceMapping = tmpMapping;
									PROFILER.info("----------------------------------------------------------");
								}
								
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException ex) {
							// Interruption during the sleep ends the thread.
							return;
						}
					}
					
				}
			});
			routeConfigHeartBeat.start();
		}
	}
	
	/**
	 * The heartbeat already runs from construction; start only starts the proxy server.
	 */
	public void start() throws IOException{
		proxyServer.start();
	}

	public APIContainer getContainer() {
		return container;
	}

	public APIServer getProxyServer() {
		return proxyServer;
	}
}
