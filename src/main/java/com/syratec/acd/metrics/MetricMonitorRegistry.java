/*
 * Registers and owns the ACD service's Micrometer meters on the injected MeterRegistry. A
 * Spring-supplied customizer installs name-prefix filters read from the "acdserver" settings and
 * then registers the RMQ transmission-time summary. Public init methods register gauges over
 * caller-owned maps and thread pools, and the inc methods create one counter per key on first use.
 * The three counter maps cache each registered counter by campaign key or tenant id, so repeated
 * increments reuse one meter. Shutdown runs through closeMetrics, which removes every meter, or
 * stopCampaignMetrics, which removes only the cached counters; both also clear the DB metrics.
 */
package com.syratec.acd.metrics;

import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * <p>
 * MetricMonitorRegistry class.
 * </p>
 *
 */
@Component
public class MetricMonitorRegistry {
    /**
     * Every meter in this class is registered to, and removed from, this one registry.
     */
    @Autowired
    private MeterRegistry meterRegistry;

    /**
     * Read only inside the customizer, for the "acdserver" settings.
     */
    @Autowired
    private SccAppConfigService appCfgSvc;

    /**
     * Default accepted name prefixes. Matching is by name start, so "queue" also covers the RMQ
     * summary, its average gauge and every queue.<pool> gauge.
     */
    private final List<String> availableMetrics = Arrays.asList("queue", "domain", "campaign");

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricMonitorRegistry.class);
    private static final String DOMAIN = "domain";
    private static final String TENANT = "tenant";
    private static final String CAMPAIGN = "campaign";
    private static final String QUEUE = "queue";
    /**
     * Suffix for map-size gauges; with DOMAIN and a queueType of "chat" it gives
     * "domain.chat.size".
     */
    private static final String SIZE = ".size";

    /**
     * Assigned only by initACDReceiveRMQDelayTimeMetric.
     */
    private DistributionSummary rmqTransmissionTime;

    /**
     * One counter per distinct campaign, domain and media triple, found through CampaignKey's
     * equals and hashCode.
     */
    private ConcurrentMap<CampaignKey, Counter> campaignInteractionTimeoutCounters = new ConcurrentHashMap<>();
    /**
     * One counter per tenant id; null ids cannot be keys, because ConcurrentHashMap rejects null.
     */
    private ConcurrentMap<Long, Counter> campaignInteractionRejectedCounters = new ConcurrentHashMap<>();
    private ConcurrentMap<Long, Counter> campaignCherrypickingInteractionFailedCounters = new ConcurrentHashMap<>();

    /**
     * With enableMetrics false, a single deny filter hides every meter registered afterwards. If
     * reading the settings throws, any filters already added stay in place, the error is logged,
     * and the summary is still registered. The filters go on the injected meterRegistry rather
     * than on the lambda's registry argument.
     */
    @Bean
    private MeterRegistryCustomizer<MeterRegistry> acdMeterRegistryCustomizer() {
        return registry -> {
            try {
                SccAppConfig appConfig = appCfgSvc.getAppSvcSetting("acdserver");
                boolean registerMetrics = appConfig.getBoolean("enableMetrics", true);
                if (registerMetrics) {
                    // If "acceptableMetrics" is not configured, the default prefixes are queue,
                    // domain and campaign. Meters under no accepted prefix are denied.
                    List<String> acceptableMetrics = appConfig.getStringList("acceptableMetrics", availableMetrics);

                    MeterRegistry.Config registryConfig = meterRegistry.config();
                    // Micrometer checks filters in the order they were added, and the first ACCEPT
                    // or DENY decides; an accept filter whose name does not match stays neutral.
                    // With the defaults, "campaign.interaction.timeout" is accepted by the third
                    // filter, while a name such as "jvm.memory.used" falls through to the trailing
                    // deny.
                    for (String metric : acceptableMetrics) {
                        registryConfig.meterFilter(acceptString(metric));
                    }
                    registryConfig.meterFilter(MeterFilter.deny());
                }
                else {
                    meterRegistry.config().meterFilter(MeterFilter.deny());
                }
            }
            catch (Exception e) {
                LOGGER.error("Error at ACD metric customizer ", e);
            }
            // Registered only now, so that the filters above apply to these meters too.
            initACDReceiveRMQDelayTimeMetric();
        };
    }

    /**
     * <p>
     * closeMetrics.
     * </p>
     *
     */
    public void closeMetrics() {
        // Closes the registry first, then removes every meter it still lists, including gauges and
        // the RMQ summary.
        meterRegistry.close();
        List<Meter> meters = meterRegistry.getMeters();
        for (Meter m : meters) {
            meterRegistry.remove(m);
        }
        // Clearing the caches makes later inc calls build and register fresh counters instead of
        // incrementing counters that are no longer in the registry.
        campaignInteractionTimeoutCounters.clear();
        campaignInteractionRejectedCounters.clear();
        campaignCherrypickingInteractionFailedCounters.clear();
        stopDBMetrics();
    }

    private void stopDBMetrics() {
        SccAppContextUtil.getService(DBMetricMonitorRegistry.class).removeMetrics();
    }

    /**
     * Closes the registry and removes the campaign related counters and the DB metrics
     */
    public void stopCampaignMetrics() {
        // Unlike closeMetrics, this removes only the counters tracked in the three maps; the
        // gauges and the summary stay registered even though the registry is closed.
        meterRegistry.close();
        removeMetrics(campaignInteractionTimeoutCounters);
        removeMetrics(campaignInteractionRejectedCounters);
        removeMetrics(campaignCherrypickingInteractionFailedCounters);
        stopDBMetrics();
    }

    /**
     * The values are the Counters put there by the inc methods, so the cast to Meter holds.
     */
    private void removeMetrics(ConcurrentMap<?, ?> map) {
        Collection<?> meters = map.values();
        for (Object m : meters) {
            meterRegistry.remove((Meter) m);
        }
        map.clear();
    }

    /**
     * <p>
     * acceptString.
     * </p>
     *
     * @param substring a {@link java.lang.String} object.
     * @return a {@link io.micrometer.core.instrument.config.MeterFilter} object.
     */
    private MeterFilter acceptString(String substring) {
        // A case-sensitive prefix test with no dot boundary, so "queue" also accepts a name such
        // as "queueDepth".
        return MeterFilter.accept(id -> id.getName().startsWith(substring));
    }

    /**
     * <p>
     * initQueueMetrics.
     * </p>
     *
     * @param queueType a {@link java.lang.String} object.
     * @param tenantId  a {@link java.lang.Long} object.
     * @param queues    a {@link java.util.Map} object.
     * @param desc      a {@link java.lang.String} object.
     */
    public void initQueueMetrics(final String queueType, final Long tenantId, final Map<?, ?> queues, final String desc) {
        try {
            // The gauge calls size() on the map at each poll. Micrometer holds the map only
            // weakly, so once the caller drops it the gauge reports NaN.
            Gauge.builder(DOMAIN + "." + queueType + SIZE, queues, Map::size)
                    .description(desc)
                    .tag(TENANT, Long.toString(tenantId))
                    .register(meterRegistry);
        }
        catch (Exception e) {
            LOGGER.error("Error in {} queue metric ", queueType, e);
        }
    }

    public void initQueueMetricsWithoutTenantId(final String queueType, final Map<?, ?> queues, final String desc) {
        try {
            // Untagged, so there is one gauge per queueType; registering the same name again
            // returns the existing gauge, which stays bound to the first map.
            Gauge.builder(QUEUE + "." + queueType + SIZE, queues, Map::size)
                    .description(desc)
                    .register(meterRegistry);
        }
        catch (Exception e) {
            LOGGER.error("Error in {} queue metric :{}", queueType, e);
        }
    }

    /**
     * <p>
     * incInteractionTimeoutCounters.
     * </p>
     *
     * @param cId the campaign key of the expired interaction
     */
    public void incInteractionTimeoutCounters(CampaignKey cId) {
        try {
            // The first call for a key builds and registers the counter, and later calls with an
            // equal key reuse it. If registration throws, nothing is stored, so the next call
            // tries again. For example, CampaignKey(7, 3, 1) yields campaign.interaction.timeout
            // tagged campaign=7, tenant=3, media=1.
            campaignInteractionTimeoutCounters
                    .computeIfAbsent(cId,
                            k -> Counter.builder("campaign.interaction.timeout")
                                    .description("Count of interactions expired due to timeout")
                                    .tag(CAMPAIGN, Long.toString(cId.getCampaignId()))
                                    .tag(TENANT, Long.toString(cId.getDomainId()))
                                    .tag("media", Integer.toString(cId.getMediaType()))
                                    .register(meterRegistry))
                    .increment();
        }
        catch (Exception e) {
            LOGGER.error("Error incrementing timeout metric", e);
        }
    }

    public void incInteractionRejectedCounters(Long tenantId) {
        try {
            // Same lazy pattern, keyed by tenant id only. Its name starts with "domain", so it
            // passes the default filters.
            campaignInteractionRejectedCounters
                    .computeIfAbsent(tenantId,
                            k -> Counter.builder(DOMAIN + ".interaction.rejected")
                                    .description("Count of interaction rejected by the agent - rejected or timeout before accepting")
                                    .tag(TENANT, Long.toString(tenantId))
                                    .register(meterRegistry))
                    .increment();
        }
        catch (Exception e) {
            LOGGER.error("Error incrementing rejected interactions metric", e);
        }
    }

    public void incCherryPickInteractionFailedCounters(Long tenantId) {
        try {
            campaignCherrypickingInteractionFailedCounters
                    .computeIfAbsent(tenantId,
                            k -> Counter.builder(DOMAIN + ".interaction.cherrypicking.failed")
                                    .description("Count of cherry picking interactions failed to lock")
                                    .tag(TENANT, Long.toString(tenantId))
                                    .register(meterRegistry))
                    .increment();
        }
        catch (Exception e) {
            LOGGER.error("Error incrementing cherrypicking failed interactions metric", e);
        }
    }

    /**
     * This runs once, when the customizer above is applied. If registration fails,
     * rmqTransmissionTime stays null, and updateRMQTransmissionTime then throws on every call.
     */
    public void initACDReceiveRMQDelayTimeMetric() {
        try {
            // Also publishes the 50th and 95th percentiles as extra series, computed in this
            // process.
            rmqTransmissionTime = DistributionSummary.builder("queue.interaction.rmqtransmissiontime")
                    .description("Distribution of RMQ transmission time - includes back pressure")
                    .publishPercentiles(0.5, 0.95)
                    .register(meterRegistry);

            // Reads mean(), the total divided by the count, which is 0 before any record;
            // recording 10 and 30 makes it 20.
            Gauge.builder("queue.interaction.rmqtransmissiontime.average", rmqTransmissionTime::mean)
                    .description("Average RMQ transmission time - includes back pressure").register(meterRegistry);
        }
        catch (Exception e) {
            LOGGER.error("Error while updating RMQ transmission time", e);
        }
    }

    public void updateRMQTransmissionTime(double delayTime) {
        // The value is recorded as given, in whatever unit the caller uses.
        rmqTransmissionTime.record(delayTime);
    }

    /**
     * <p>
     * initMetrics.
     * </p>
     *
     * @param executor a {@link java.util.concurrent.ThreadPoolExecutor} object.
     * @param name     a {@link java.lang.String} object.
     * @param desc     a {@link java.lang.String} object.
     */
    public void initMetrics(final ThreadPoolExecutor executor, String name, String desc) {
        try {
            // Registers five gauges per pool under "queue.<name>", for example queue.offer.active
            // through queue.offer.queuecount for the name "offer". Each one reads the executor
            // live at every poll.
            Gauge.builder(QUEUE + "." + name + ".active", executor,
                            ThreadPoolExecutor::getActiveCount)
                    .description("The current number of active tasks in the pool - " + desc).register(meterRegistry);

            Gauge.builder(QUEUE + "." + name + ".poolsize", executor,
                            ThreadPoolExecutor::getPoolSize)
                    .description("The current number of threads in the pool - " + desc).register(meterRegistry);

            Gauge.builder(QUEUE + "." + name + ".maxpoolsize", executor,
                            ThreadPoolExecutor::getMaximumPoolSize)
                    .description("The max number of threads in threadpool").register(meterRegistry);

            Gauge.builder(QUEUE + "." + name + ".largestpoolsize", executor,
                            ThreadPoolExecutor::getLargestPoolSize)
                    .description("The peak number of threads in the pool - " + desc).register(meterRegistry);

            // The number of tasks waiting in the executor's work queue, not the number running.
            Gauge.builder(QUEUE + "." + name + ".queuecount", executor,
                            e -> e.getQueue().size())
                    .description("The current number of tasks waiting to be executed - " + desc).register(meterRegistry);
        }
        catch (Exception e) {
            LOGGER.error("Error at initMetrics", e);
        }
    }

    /**
     * <p>
     * CampaignKey class.
     * </p>
     *
     */
    public static class CampaignKey {
        /**
         * Map key for the timeout counters. Its fields are set only in the constructor, so a key's
         * hash does not change while it sits in the map.
         */
        private long campaignId;
        private long domainId;
        private int mediaType;

        public CampaignKey(long campaignId, long domainId, int mediaType) {
            this.campaignId = campaignId;
            this.domainId = domainId;
            this.mediaType = mediaType;
        }

        /**
         * <p>
         * Getter for the field <code>campaignId</code>.
         * </p>
         *
         * @return a long.
         */
        public long getCampaignId() {
            return campaignId;
        }

        /**
         * <p>
         * Getter for the field <code>domainId</code>.
         * </p>
         *
         * @return a long.
         */
        public long getDomainId() {
            return domainId;
        }

        public int getMediaType() {
            return mediaType;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Folds the two 32-bit halves of each long, as Long.hashCode does, then combines the
            // fields with the prime 31.
            result = prime * result + (int) (campaignId ^ (campaignId >>> 32));
            result = prime * result + (int) (domainId ^ (domainId >>> 32));
            result = prime * result + mediaType;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Requires the exact class, so an instance of a subclass never equals a CampaignKey.
            if (getClass() != obj.getClass())
                return false;
            CampaignKey other = (CampaignKey) obj;
            if (campaignId != other.campaignId)
                return false;
            if (domainId != other.domainId)
                return false;
            return mediaType == other.mediaType;
        }
    }
}
