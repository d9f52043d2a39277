/*
 * Aggregates request timings in the background. The constructor starts a thread that drains the
 * queue filled by push from any thread, sleeping 100 ms between drains. Each entry updates 20
 * RequestStats rows, one for each span and path/method rollup. A row is keyed by a span-specific
 * time index in a fixed zone, stored in the model chosen by request time, found or created, then
 * updated through per-id increment, max and min calls.
 */
package vn.galvenix.gateway.stats;

import com.mongodb.model.MongoModel;

import common.api.APIResponse;
import common.api.APIStatus;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

import vn.galvenix.gateway.mongodb.StatsDBService;

public class StatsWorker implements Runnable{
    final Thread thread;
    final ConcurrentLinkedQueue<RequestEntry> queue;
    StatsDBService db;
    Logger logger;

    public StatsWorker() {
        thread = new Thread(this);
        queue = new ConcurrentLinkedQueue<>();
        db = StatsDBService.getInstance();
        logger = Logger.getLogger("request");
        thread.start();
    }

    @Override
    public void run() {
        while(!Thread.currentThread().isInterrupted()) {
            RequestEntry ent;
            while ((ent = queue.poll()) != null) {
                // A failure in any span is logged and skips the remaining spans for this entry
                // only; draining continues with the next entry.
                try {
                    processTime(StatsSpan.MINUTE, ent);
                    processTime(StatsSpan.HOUR, ent);
                    processTime(StatsSpan.DAY, ent);
                    processTime(StatsSpan.MONTH, ent);
                    processTime(StatsSpan.YEAR, ent);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            try {
                Thread.sleep(100);
            } catch(InterruptedException ex) {
                // Catching InterruptedException clears the interrupt flag, so returning here is
                // what stops the thread, not the loop test.
                return;
            }
        }
    }

    /**
     * Callable from any thread; ConcurrentLinkedQueue is unbounded, so entries pile up if the
     * worker falls behind or has stopped.
     */
    public void push(RequestEntry entry) {
        queue.add(entry);
    }

    /**
     * Per-thread calendar fixed to Asia/Bangkok, so bucket boundaries follow that zone whatever
     * the JVM default is; it can be reused because getTimeIndex resets its time on each call.
     */
    ThreadLocal<GregorianCalendar> calendarLocal = new ThreadLocal<GregorianCalendar>() {
        @Override
        protected GregorianCalendar initialValue() {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
            return cal;
        }
    };

    ThreadLocal<Date> dateLocal = new ThreadLocal<Date>() {
        @Override
        protected Date initialValue() {
            return new Date();
        }
    };

    /**
     * Turns epoch milliseconds into a decimal key of the span's fields: 12 digits for MINUTE, 10
     * for HOUR, 8 for DAY, 6 for MONTH, 4 for YEAR.
     */
    private Long getTimeIndex(StatsSpan span, long date) {
        GregorianCalendar cal = calendarLocal.get();
        cal.setTimeInMillis(date);
        String v = "";
        // cases fall through on purpose, prepending coarser fields (yyyyMMddHHmm)
        switch (span) {
            case MINUTE:
                v = String.format("%02d", cal.get(Calendar.MINUTE));
            case HOUR:
                v = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + v;
            case DAY:
                v = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + v;
            case MONTH:
                // Calendar.MONTH counts from 0, so January gives 0 + 1 = 1, written as 01.
                v = String.format("%02d", cal.get(Calendar.MONTH) + 1) + v;
            case YEAR:
                v = String.format("%4d", cal.get(Calendar.YEAR)) + v;
                break;
            default:
                break;
        }
        return Long.parseLong(v);
    }

    /**
     * Writes the entry into four rollups for this span: exact path and method, the path under any
     * method, the method under any path, and all traffic, with "*" as the wildcard.
     */
    private void processTime(StatsSpan span, RequestEntry entry) {
        processTimeWithPath(span, entry, entry.path, entry.method);
        processTimeWithPath(span, entry, entry.path, "*");
        processTimeWithPath(span, entry, "*", entry.method);
        processTimeWithPath(span, entry, "*", "*");
    }

    /**
     * Finds or creates the row keyed by span, path, method and time index in the model for the
     * request's time, then folds in this entry's latency. entry.processingTime must be non-null,
     * since the comparisons below unbox it.
     */
    private void processTimeWithPath(StatsSpan span, RequestEntry entry, String path, String method) {
        RequestStats stats = new RequestStats();
        stats.span = span;
        stats.path = path;
        stats.method = method;
        stats.timeIndex = getTimeIndex(span, entry.reqTime);
        logger.info("STATS " + entry.reqTime + " => " + stats.timeIndex);

        Date d = dateLocal.get();
        d.setTime(entry.reqTime);
        MongoModel<RequestStats> model = db.getModel(d);

        APIResponse<RequestStats> result = model.query(stats, 0L, 1L, false);
        // Any non-OK status, not only a missing row, leads to creating a fresh row with zeroed
        // counters.
        if (result.status != APIStatus.OK) {
            stats.maxLatency = 0.0;
            // 999999 serves as a starting minimum, so a first latency below it passes the check
            // below and is written through the min call.
            stats.minLatency = 999999.0d;
            stats.totalLatency = 0.0;

            stats.count_0_4 = 0L;
            stats.count_5_9 = 0L;
            stats.count_10_19 = 0L;
            stats.count_20_29 = 0L;
            stats.count_30_49 = 0L;
            stats.count_50_99 = 0L;
            stats.count_100_199 = 0L;
            stats.count_200_499 = 0L;
            stats.count_over_500 = 0L;

            stats.totalRequests = 0L;
            result = model.create(stats);
        }

        if (result.status == APIStatus.OK) {
            RequestStats first = result.getFirst();

            model.incre(first.id, "total_requests");
            model.incre(first.id, "total_latency", entry.processingTime);

            // These checks compare against the snapshot read or created above, so a max or min
            // call is skipped only when that snapshot already bounds this latency.
            if ( (first.maxLatency == null) || (first.maxLatency < entry.processingTime)) {
                model.max(first.id, "max_latency", entry.processingTime);
            }

            if ((first.minLatency == null) || (first.minLatency > entry.processingTime)) {
                model.min(first.id, "min_latency", entry.processingTime);
            }

            // Buckets by upper bound: 4.9 goes to count_0_4, 7.5 to count_5_9, 499.9 to
            // count_200_499, and exactly 500 to count_over_500.
            if (entry.processingTime < 5) {
                model.incre(first.id, "count_0_4");
            } else if (entry.processingTime < 10) {
                model.incre(first.id,"count_5_9");
            } else if (entry.processingTime < 20) {
                model.incre(first.id,"count_10_19");
            } else if (entry.processingTime < 30) {
                model.incre(first.id,"count_20_29");
            } else if (entry.processingTime < 50) {
                model.incre(first.id,"count_30_49");
            } else if (entry.processingTime < 100) {
                model.incre(first.id,"count_50_99");
            } else if (entry.processingTime < 200) {
                model.incre(first.id,"count_100_199");
            } else if (entry.processingTime < 500) {
                model.incre(first.id,"count_200_499");
            } else {
                model.incre(first.id,"count_over_500");
            }
        }
    }
}
