/*
 * Aggregation granularities; each sets how many date fields getTimeIndex encodes.
 */
package vn.galvenix.gateway.stats;

public enum StatsSpan {
    MINUTE,
    HOUR,
    DAY,
    MONTH,
    YEAR;
}
