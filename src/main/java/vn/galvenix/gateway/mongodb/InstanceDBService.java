/*
 * Lazily created singleton that binds InstanceInfo records to the instance MongoDB collection;
 * initDB tries to create the collection, then fetches it and passes it to setCollection.
 */
package vn.galvenix.gateway.mongodb;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoModel;

import org.apache.log4j.Logger;
import org.bson.Document;

import vn.galvenix.gateway.model.InstanceInfo;

public class InstanceDBService extends MongoModel<InstanceInfo> {
    private final static Logger LOGGER = Logger.getLogger(InstanceDBService.class);

    private InstanceDBService() {
        super(InstanceInfo.class);
    }

    /**
     * Holder idiom: the JVM initializes this class, and so builds INSTANCE, once on the first
     * getInstance call.
     */
    private static class InstanceDBServiceHolder {
        private static final InstanceDBService INSTANCE = new InstanceDBService();
    }

    public static InstanceDBService getInstance() {
        return InstanceDBServiceHolder.INSTANCE;
    }

    @Override
    public void initDB(MongoDatabase database) {
        // Creation fails for an existing collection; logging instead of returning lets the lookup
        // below still attach it.
        try {
            database.createCollection("instance");
        } catch(Exception ex) {
            LOGGER.error(ex.getMessage(),ex);
        }

        try {
            MongoCollection<Document> coll = database.getCollection("instance");
            setCollection(coll);
        } catch(Exception ex) {
            LOGGER.error(ex.getMessage(),ex);
        }
    }
}
