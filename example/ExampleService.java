/*
 * A service behind the gateway: it serves one resource, answering GET and POST with its own
 * instance id and the body it got, and registers itself with the gateway.
 * Arguments: gatewayHost gatewayPort ownPort instanceId codeVersion resource
 */
import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIFactory;
import common.api.APIProtocol;
import common.api.APIResource;
import common.api.APIServer;

import java.util.List;

import vn.galvenix.gateway.APIGatewayClient;
import vn.galvenix.gateway.APIRegistrationInformation;

public class ExampleService {
    public static void main(String[] args) throws Exception {
        // Arguments are read by position, as the header lists them: a missing one throws
        // ArrayIndexOutOfBoundsException, and a port that is not a number throws
        // NumberFormatException.
        int port = Integer.parseInt(args[2]);
        String instanceId = args[3];
        APIResource resource = new APIResource(args[5]);
        // Both methods share one handler, and the instance id in each answer shows which instance
        // the gateway picked.
        APIActionHandler answer = (request, responder) ->
                responder.respondText(instanceId + " got: " + request.getContent() + "\n");
        resource.setAction("GET", answer);
        resource.setAction("POST", answer);
        APIContainer container = new APIContainer();
        container.addResource(resource);
        APIServer server = APIFactory.createAPIServer(APIProtocol.HTTP);
        server.setConfiguration("127.0.0.1", port);
        server.setContainer(container);
        server.start();

        // The server is already listening before the gateway learns of it.
        APIRegistrationInformation info = new APIRegistrationInformation();
        info.protocol = APIProtocol.HTTP;
        info.host = "127.0.0.1";
        info.port = port;
        info.instanceId = instanceId;
        info.codeVersion = args[4];
        info.resource = List.of(args[5]);
        APIGatewayClient.getInstance().init(args[0], Integer.parseInt(args[1]));
        APIGatewayClient.getInstance().register(info);
    }
}
