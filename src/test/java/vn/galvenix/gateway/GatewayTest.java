/*
 * Integration tests that run real gateways and HTTP service instances on the loopback address and
 * check registration, proxying, load balancing, code-version switching and request statistics.
 * Tests share one static Mongo client and a database counter, and each gateway() call points the
 * db field at the database the newest gateway uses. A test registers instances, then waits with
 * reload() for the gateway's heartbeat before it sends requests, since routes read from
 * gateway_config only take effect after a reload. Statistics are written in the background, so
 * assertions on them poll with awaitCounted first.
 */
package vn.galvenix.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIFactory;
import common.api.APIOutRequest;
import common.api.APIProtocol;
import common.api.APIResource;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.APIStatus;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.Year;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vn.common.lib.utils.NUtils;
import vn.galvenix.gateway.stats.RequestEntry;
import vn.galvenix.gateway.stats.StatsSpan;
import vn.galvenix.gateway.stats.StatsWorker;

/**
 * Each test starts its own gateway on a new database of one in-process mongo-java-server. The
 * database services are singletons, so each new gateway moves them to its own database.
 */
class GatewayTest {
    static final String HOST = "127.0.0.1";
    /**
     * Histogram field names, one per latency range; BOUNDS holds the eight lower bounds that
     * separate these nine buckets.
     */
    static final String[] BUCKETS = {"count_0_4", "count_5_9", "count_10_19", "count_20_29", "count_30_49",
            "count_50_99", "count_100_199", "count_200_499", "count_over_500"};
    static final double[] BOUNDS = {5, 10, 20, 30, 50, 100, 200, 500};
    static MongoClient mongo;
    /**
     * Never reset, so every gateway in the run gets a fresh database named gateway1, gateway2 and
     * so on.
     */
    static int databases;
    /**
     * Set by gateway(), so it names the database of the last gateway this test started.
     */
    MongoDatabase db;

    @BeforeAll
    static void startMongo() {
        // The server binds to a local address and hands back a connection string, so the client
        // talks to it over the wire like a real MongoDB.
        mongo = MongoClients.create(new MongoServer(new MemoryBackend()).bindAndGetConnectionString());
    }

    @Test
    void registrationRefusesBadInformationAndStoresRoutes() throws IOException {
        int gateway = gateway(BalancingOptions.ROUND_ROBIN);
        // Each refused case fails one check: a null instance id, a checksum computed over port
        // 9002 while the information says 9001, and a missing protocol.
        assertEquals(APIStatus.INVALID, register(gateway, info(null, 9001, "v1", "/reg")).status);
        APIRegistrationInformation wrongChecksum = info("a", 9001, "v1", "/reg");
        wrongChecksum.checksum = NUtils.hash("a--" + HOST + "--9002");
        assertEquals(APIStatus.INVALID, register(gateway, wrongChecksum).status);
        APIRegistrationInformation noProtocol = info("a", 9001, "v1", "/reg");
        noProtocol.protocol = null;
        assertEquals(APIStatus.INVALID, register(gateway, noProtocol).status);
        // No route exists afterwards, so none of the refused registrations wrote anything.
        assertNull(route("/reg"));

        assertEquals(APIStatus.OK, register(gateway, info("a", 9001, "v1", "/reg")).status);
        // The instance document is keyed by instance id and stores version, port and the resource
        // list as given.
        Document instance = db.getCollection("instance").find(Filters.eq("_id", "a")).first();
        assertEquals(List.of("v1", 9001, List.of("/reg")),
                List.of(instance.get("code_version"), instance.get("port"), instance.get("resource")));

        // Registering the same id again with a new port replaces its option instead of adding a
        // second one; no server needs to listen on 9001 or 9002 for registration to succeed.
        register(gateway, info("a", 9002, "v1", "/reg"));
        List<Document> options = route("/reg").getList("options", Document.class);
        assertEquals(1, options.size());
        assertEquals(9002, options.get(0).get("port"));
    }

    @Test
    void proxiesRequestsToReloadedRoutes() throws IOException {
        int gateway = gateway(BalancingOptions.ROUND_ROBIN);
        // An unregistered path answers NOT_FOUND, unlike a known route with no options, which
        // answers ERROR below.
        APIResponse<Object> unknown = call(gateway, "GET", "/echo", null);
        assertEquals(APIStatus.NOT_FOUND, unknown.status);
        assertEquals("Bad gateway for /echo", unknown.message);

        register(gateway, info("a", instance("a", 0, "/echo", "/echo/obj"), "v1", "/echo", "/echo/obj"));
        // The port came from freePort and nothing listens on it, so requests routed there cannot
        // connect.
        register(gateway, info("down", freePort(), "v1", "/down"));
        // Inserted straight into gateway_config with an empty options list, bypassing
        // registration.
        db.getCollection("gateway_config").insertOne(new Document("_id", "/none").append("code_version", "v1").append("options", List.of()));
        reload();
        // The double space shows an absent GET body reaches the instance as empty text, and the
        // trailing h shows the X-Test header was forwarded.
        assertEquals("a GET  h", call(gateway, "GET", "/echo", null).getRawText());
        assertEquals("a POST {\"x\":1} h", call(gateway, "POST", "/echo", "{\"x\":1}").getRawText());
        // Under an /obj path the instance's own APIResponse comes back with its status, message
        // and data intact.
        APIResponse<Object> object = call(gateway, "POST", "/echo/obj", "b");
        assertEquals(List.of(APIStatus.OK, "a", List.of("a POST b h")), List.of(object.status, object.message, object.data));
        APIResponse<Object> down = call(gateway, "GET", "/down", null);
        assertEquals(APIStatus.ERROR, down.status);
        assertEquals("Endpoint API return NULL object.", down.message);
        APIResponse<Object> none = call(gateway, "GET", "/none", null);
        assertEquals(List.of(APIStatus.ERROR, "No endpoint for /none"), List.of(none.status, none.message));
    }

    @Test
    void balancesAcrossTheInstancesOfOneResource() throws IOException {
        // Round robin starts with b, the second instance registered, then alternates. With a
        // slowed by 300 ms, lowest load sends the first request to a and the next two to b. Sticky
        // keeps every request on a.
        assertEquals(List.of("b", "a", "b", "a"), answerers(BalancingOptions.ROUND_ROBIN, 0, 4));
        assertEquals(List.of("a", "b", "b"), answerers(BalancingOptions.LOWEST_LOAD, 300, 3));
        assertEquals(List.of("a", "a", "a"), answerers(BalancingOptions.STICKY, 0, 3));
    }

    @Test
    void newCodeVersionKeepsEachOfItsInstances() throws IOException {
        int gateway = gateway(BalancingOptions.ROUND_ROBIN);
        register(gateway, info("a", instance("a", 0, "/ver"), "v1", "/ver"));
        // A registration with a newer code version takes the route over, so a, still on v1, is
        // dropped from the options.
        register(gateway, info("b", instance("b", 0, "/ver"), "v2", "/ver"));
        register(gateway, info("c", instance("c", 0, "/ver"), "v2", "/ver"));
        Document route = route("/ver");
        assertEquals("v2", route.get("code_version"));
        assertEquals(List.of("b", "c"), route.getList("options", Document.class).stream()
                .map(option -> option.get("instance_id")).collect(Collectors.toList()));
        reload();
        // Compared as a set because the order in which round robin reaches b and c is not
        // asserted.
        assertEquals(Set.of("b", "c"), new HashSet<>(List.of(answerer(gateway, "/ver"), answerer(gateway, "/ver"))));
    }

    @Test
    void serviceRegistersThroughTheClient() throws IOException {
        int gateway = gateway(BalancingOptions.ROUND_ROBIN);
        APIRegistrationInformation info = info("s", 9003, "v1", "/client");
        // Clearing the checksum leaves it to APIGatewayClient.register to produce a registration
        // the gateway accepts; port 9003 needs no live instance because only the stored route is
        // checked.
        info.checksum = null;
        APIGatewayClient.getInstance().init(HOST, gateway);
        APIGatewayClient.getInstance().register(info);
        assertEquals("s", route("/client").getList("options", Document.class).get(0).get("instance_id"));
    }

    @Test
    void statisticsFoldEachRequestIntoFourBucketsPerSpan() throws IOException {
        // Lets the workers of earlier gateways finish before StatsDBService moves to this database.
        sleep(1000);
        int gateway = gateway(BalancingOptions.ROUND_ROBIN);
        register(gateway, info("fast", instance("fast", 0, "/sa"), "v1", "/sa"));
        // The slow instance sleeps 60 ms per request, so its latency falls into a higher histogram
        // bucket than the fast one.
        register(gateway, info("slow", instance("slow", 60, "/sb"), "v1", "/sb"));
        reload();
        if (LocalTime.now().getSecond() > 50)
            sleep(11000); // keeps the requests in one minute
        // Taken after any wait, so its formatted time matches the index of every span the three
        // requests fall in.
        long start = System.currentTimeMillis();
        // Each path and method pair occurs once, so each pair's own YEAR bucket holds exactly one
        // request's latency.
        List<List<String>> requests = List.of(List.of("/sa", "GET"), List.of("/sa", "POST"), List.of("/sb", "GET"));
        for (List<String> request : requests)
            call(gateway, request.get(1), request.get(0), null);

        MongoCollection<Document> stats = db.getCollection("request_stats_" + Year.now(ZoneOffset.UTC));
        // Waits until the catch-all YEAR bucket counts all three requests, since the stats worker
        // writes asynchronously.
        awaitCounted(stats, bucket("YEAR", "*", "*"), requests.size());
        List<Double> latencies = new ArrayList<>();
        for (List<String> request : requests)
            latencies.add(number(stats.find(bucket("YEAR", request.get(0), request.get(1))).first(), "total_latency"));

        // Indexed by span ordinal, so the i-th StatsSpan constant must match the i-th pattern,
        // from minute down to year.
        String[] indexPatterns = {"yyyyMMddHHmm", "yyyyMMddHH", "yyyyMMdd", "yyyyMM", "yyyy"};
        for (StatsSpan span : StatsSpan.values()) {
            // Each request updates four buckets: path and method, path and *, * and method, and *
            // and *. For these three requests that gives eight distinct documents, because /sb was
            // never called with POST.
            assertEquals(8, stats.countDocuments(Filters.eq("span", span.name())), span.name());
            SimpleDateFormat format = new SimpleDateFormat(indexPatterns[span.ordinal()]);
            // The expected time index is built in UTC+7, so the gateway is assumed to compute its
            // indexes in that zone.
            format.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
            for (String path : List.of("/sa", "/sb", "*")) {
                for (String method : List.of("GET", "POST", "*")) {
                    List<Double> matching = new ArrayList<>();
                    for (int i = 0; i < requests.size(); i++)
                        if (List.of(requests.get(i).get(0), "*").contains(path) && List.of(requests.get(i).get(1), "*").contains(method))
                            matching.add(latencies.get(i));
                    Document doc = stats.find(bucket(span.name(), path, method)).first();
                    String where = span + " " + path + " " + method;
                    if (matching.isEmpty()) {
                        // A combination that no request hit, such as /sb with POST, must have no
                        // document at all.
                        assertNull(doc, where);
                        continue;
                    }
                    assertEquals(Long.parseLong(format.format(new Date(start))), number(doc, "time_index"), where);
                    assertEquals(matching.size(), number(doc, "total_requests"), where);
                    DoubleSummaryStatistics summary = matching.stream().mapToDouble(Double::doubleValue).summaryStatistics();
                    // Only the sum gets a tolerance, since adding doubles in another order can
                    // change the last bits; max and min are single recorded values.
                    assertEquals(summary.getSum(), number(doc, "total_latency"), 1e-9, where);
                    assertEquals(summary.getMax(), number(doc, "max_latency"), where);
                    assertEquals(summary.getMin(), number(doc, "min_latency"), where);
                    for (int b = 0; b < BUCKETS.length; b++) {
                        final int histogramBucket = b;
                        // Each histogram field must count exactly the matching latencies that
                        // histogramBucket puts into that range.
                        assertEquals(matching.stream().filter(latency -> histogramBucket(latency) == histogramBucket).count(),
                                number(doc, BUCKETS[b]), where + " " + BUCKETS[b]);
                    }
                }
            }
        }
    }

    @Test
    void statsWorkerGoesOnAfterAFailingEntry() throws IOException {
        // Started only so the database services point at a fresh database; its port is not used.
        gateway(BalancingOptions.ROUND_ROBIN);
        StatsWorker worker = new StatsWorker();
        // The entry with a null processing time is pushed first, so the second one is recorded
        // only if the worker keeps going after the first fails.
        for (Double processingTime : new Double[] {null, 1.0}) {
            RequestEntry entry = new RequestEntry();
            entry.method = "GET";
            // Concatenation yields the paths /statsnull and /stats1.0, keeping the two entries in
            // separate buckets.
            entry.path = "/stats" + processingTime;
            entry.processingTime = processingTime;
            entry.reqTime = System.currentTimeMillis();
            worker.push(entry);
        }
        MongoCollection<Document> stats = db.getCollection("request_stats_" + Year.now(ZoneOffset.UTC));
        assertEquals(1.0, number(awaitCounted(stats, bucket("YEAR", "/stats1.0", "GET"), 1), "total_latency"));
    }

    /** A gateway with this balancing before two instances of one resource, a answering after delayOfA; who answers n requests. */
    List<String> answerers(BalancingOptions balancing, long delayOfA, int n) throws IOException {
        int gateway = gateway(balancing);
        // a is registered before b, so the registration order fixes which instance is first in the
        // options list.
        register(gateway, info("a", instance("a", delayOfA, "/lb"), "v1", "/lb"));
        register(gateway, info("b", instance("b", 0, "/lb"), "v1", "/lb"));
        reload();
        List<String> answerers = new ArrayList<>();
        for (int i = 0; i < n; i++)
            answerers.add(answerer(gateway, "/lb"));
        return answerers;
    }

    int gateway(BalancingOptions balancing) throws IOException {
        APIGatewayOptions options = new APIGatewayOptions();
        options.listenHost = HOST;
        options.listenPort = freePort();
        // Assignment and increment happen here, so later route() and stats lookups read this
        // gateway's database.
        options.mongoDatabase = db = mongo.getDatabase("gateway" + ++databases);
        options.balancing = balancing;
        APIGatewayServer.createAPIGateway(options).start();
        return options.listenPort;
    }

    /** A service instance; each path answers "id method body X-Test" as text, or as an APIResponse's data under a path ending in /obj. */
    static int instance(String id, long delayMillis, String... paths) throws IOException {
        APIContainer container = new APIContainer();
        for (String path : paths) {
            APIResource resource = new APIResource(path);
            APIActionHandler handler = (request, responder) -> {
                // Delays before answering, so every request to this instance takes at least
                // delayMillis.
                sleep(delayMillis);
                // Headers that the gateway passes on arrive as a map under this attribute, not as
                // the request's own headers.
                Map<?, ?> headers = (Map<?, ?>) request.getAttribute("ForwardHeaders");
                String text = id + " " + request.getMethod() + " " + request.getContent() + " " + headers.get("X-Test");
                if (path.endsWith("/obj")) {
                    APIResponse<String> response = new APIResponse<>(APIStatus.OK, id);
                    response.data = List.of(text);
                    responder.respond(response);
                } else {
                    responder.respondText(text);
                }
            };
            resource.setAction("GET", handler);
            resource.setAction("POST", handler);
            container.addResource(resource);
        }
        APIServer server = APIFactory.createAPIServer(APIProtocol.HTTP);
        int port = freePort();
        server.setConfiguration(HOST, port);
        server.setContainer(container);
        server.start();
        return port;
    }

    static APIRegistrationInformation info(String instanceId, int port, String codeVersion, String... resources) {
        APIRegistrationInformation info = new APIRegistrationInformation();
        info.protocol = APIProtocol.HTTP;
        info.host = HOST;
        info.port = port;
        info.codeVersion = codeVersion;
        info.instanceId = instanceId;
        info.resource = List.of(resources);
        // The checksum hashes id, host and port joined by double dashes; a null id hashes as the
        // text null.
        info.checksum = NUtils.hash(instanceId + "--" + HOST + "--" + port);
        return info;
    }

    static APIResponse register(int gateway, APIRegistrationInformation info) {
        // Posts the registration to the gateway's /_apiGateway resource and returns the gateway's
        // answer.
        return APIGatewayServer.register("/_apiGateway", "http://" + HOST + ":" + gateway, info);
    }

    static APIResponse<Object> call(int gateway, String method, String path, String body) {
        APIOutRequest request = new APIOutRequest();
        request.method = method;
        request.resource = path;
        request.content = body;
        // Every call sends X-Test: h, which each instance echoes as the last word of its answer.
        request.putHeader("X-Test", "h");
        return APIFactory.createAPIClient(APIProtocol.HTTP, "http://" + HOST + ":" + gateway, Object.class).call(request);
    }

    static String answerer(int gateway, String path) {
        // The first word of an instance's text answer is its id; an /obj path would not answer
        // with this text.
        return call(gateway, "GET", path, null).getRawText().split(" ")[0];
    }

    Document route(String resource) {
        // Routes are keyed by resource path; this gives null when the gateway holds no route for
        // it.
        return db.getCollection("gateway_config").find(Filters.eq("_id", resource)).first();
    }

    /** The heartbeat reloads routes every 500 ms. */
    static void reload() {
        // 1200 ms spans more than two 500 ms heartbeats, so at least one full reload runs after
        // the writes that came before.
        sleep(1200);
    }

    static org.bson.conversions.Bson bucket(String span, String path, String method) {
        return Filters.and(Filters.eq("span", span), Filters.eq("path", path), Filters.eq("method", method));
    }

    static double number(Document doc, String key) {
        // Read as Number because stored counts and latencies may come back as int, long or double.
        return ((Number) doc.get(key)).doubleValue();
    }

    static double counted(Document doc) {
        // The histogram buckets together count every request folded into the document.
        double sum = 0;
        for (String bucket : BUCKETS)
            sum += number(doc, bucket);
        return sum;
    }

    /** The bucket, once its histogram counts n requests, or as it stands after 10 s. */
    static Document awaitCounted(MongoCollection<Document> stats, org.bson.conversions.Bson bucket, int n) {
        Document doc = null;
        // Polls at most 100 times, 100 ms apart, and stops as soon as enough requests are counted;
        // it gives null if the document never appears.
        for (int i = 0; i < 100 && (doc == null || counted(doc) < n); i++) {
            sleep(100);
            doc = stats.find(bucket).first();
        }
        return doc;
    }

    static int histogramBucket(double latency) {
        int bucket = 0;
        // Counts how many lower bounds the latency reaches, bounds inclusive: 4.9 gives 0,
        // count_0_4; 60 gives 5, count_50_99; 500 gives 8, count_over_500.
        while (bucket < BOUNDS.length && latency >= BOUNDS[bucket])
            bucket++;
        return bucket;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port; the socket is closed before the number is
        // returned, so the caller can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Rethrown unchecked so handler lambdas and helpers can sleep without declaring
            // InterruptedException.
            throw new IllegalStateException(ex);
        }
    }
}
