/*
 * One aggregate row per span, time index, method and path: latency total, extremes, request count
 * and nine latency buckets that StatsWorker increments. Method or path may be "*" for rollups.
 */
package vn.galvenix.gateway.stats;

import com.mongodb.model.partition.PartitionedModel;

public class RequestStats extends PartitionedModel {
    public StatsSpan span;
    public Long timeIndex;
    public String method;
    public String path;
    public Double totalLatency;
    public Long totalRequests;
    public Double maxLatency;
    public Double minLatency;
    public Long count_0_4;
    public Long count_5_9;
    public Long count_10_19;
    public Long count_20_29;
    public Long count_30_49;
    public Long count_50_99;
    public Long count_100_199;
    public Long count_200_499;
    public Long count_over_500;
}
