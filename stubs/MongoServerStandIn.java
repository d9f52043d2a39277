/*
 * Stands in for a MongoDB server, which can't be had on these machines: mongo-java-server's
 * in-memory backend, listening on the host and port given. Its data lives until it stops.
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerStandIn {
    public static void main(String[] args) {
        new MongoServer(new MemoryBackend()).bind(args[0], Integer.parseInt(args[1]));
        System.out.println("MongoDB stand-in listening on " + args[0] + ":" + args[1]);
    }
}
