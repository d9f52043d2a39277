/*
 * Timing of one handled request, queued through StatsWorker.push.
 */
package vn.galvenix.gateway.stats;

public class RequestEntry {
    public String method;
    public String path;
    public Double processingTime;
    public long reqTime;
}
