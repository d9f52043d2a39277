/* Stand-in for the maker's com.mongodb.model layer (not served by any registry). */
package com.mongodb.model.partition;

import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoModel;

import java.time.ZoneOffset;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One collection per partition, named after T in snake_case and the year (UTC): request_stats_2026. */
public abstract class MongoPartitionedModel<T> {
    protected Class<T> type;
    private MongoDatabase database;
    private final Map<String, MongoModel<T>> models = new ConcurrentHashMap<>();

    public MongoPartitionedModel(Class<T> type) {
        this.type = type;
    }

    /** YEAR is the only partition type. */
    public void setDatabase(MongoDatabase database, PartitionType partitionType) {
        this.database = database;
        models.clear();
    }

    public MongoModel<T> getModel(Date date) {
        String name = type.getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase()
                + "_" + date.toInstant().atZone(ZoneOffset.UTC).getYear();
        return models.computeIfAbsent(name, partition -> initCollection(partition, database));
    }

    protected abstract MongoModel<T> initCollection(String name, MongoDatabase database);
}
