/*
 * Lazily created singleton for partitioned RequestStats storage: for a collection name given to
 * initCollection, it builds a MongoModel, prepares that collection and returns the model ready for
 * use.
 */
package vn.galvenix.gateway.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoModel;
import com.mongodb.model.partition.MongoPartitionedModel;

import org.apache.log4j.Logger;
import org.bson.Document;

import vn.galvenix.gateway.stats.RequestStats;

public class StatsDBService extends MongoPartitionedModel<RequestStats> {
    private StatsDBService() {
        super(RequestStats.class);
    }

    private static class StatsDBServiceHolder {
        private static final StatsDBService INSTANCE = new StatsDBService();
    }

    public static StatsDBService getInstance() {
        return StatsDBServiceHolder.INSTANCE;
    }

    /**
     * Builds an anonymous MongoModel of the superclass's type. Its initDB creates colName,
     * silently ignoring failures such as an existing collection, attaches the collection and
     * creates a compound index on path, method, span and time_index. initDB is run on db before
     * the model is returned.
     */
    protected MongoModel<RequestStats> initCollection(final String colName, MongoDatabase db) {
        MongoModel<RequestStats> model = new MongoModel<RequestStats>(type) {
            @Override
            public void initDB(MongoDatabase md) {
                try {
                    md.createCollection(colName);
                } catch (Exception e) {
                }

                try {
                    MongoCollection<Document> col = md.getCollection(colName);
                    setCollection(col);
                    col.createIndex(new BasicDBObject("path", 1).append("method", 1).append("span", 1).append("time_index", 1));
                } catch (Exception ex) {
                    Logger.getLogger(RequestStats.class).error(ex.getMessage(), ex);
                }
            }
        };

        model.initDB(db);
        return model;
    }
}
