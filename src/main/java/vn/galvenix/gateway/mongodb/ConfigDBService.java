/*
 * Eagerly created singleton that binds RouteConfiguration records to the gateway_config MongoDB
 * collection. initDB first tries to create the collection, then fetches it and hands it to
 * setCollection.
 */
package vn.galvenix.gateway.mongodb;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoModel;

import org.apache.log4j.Logger;
import org.bson.Document;

import vn.galvenix.gateway.model.RouteConfiguration;

public class ConfigDBService extends MongoModel<RouteConfiguration> {
    private final static Logger LOGGER = Logger.getLogger(ConfigDBService.class);

    private static ConfigDBService instance = new ConfigDBService();
    public static ConfigDBService getInstance() {
        return instance;
    }

    private ConfigDBService() {
        super(RouteConfiguration.class);
    }

    @Override
    public void initDB(MongoDatabase database) {
        // createCollection fails when the collection already exists; the error is only logged, so
        // the lookup below still runs and attaches the existing collection.
        try {
            database.createCollection("gateway_config");
        } catch(Exception ex) {
            LOGGER.error(ex.getMessage(),ex);
        }

        try {
            MongoCollection<Document> coll = database.getCollection("gateway_config");
            setCollection(coll);
        } catch(Exception ex) {
            LOGGER.error(ex.getMessage(),ex);
        }
    }
}
