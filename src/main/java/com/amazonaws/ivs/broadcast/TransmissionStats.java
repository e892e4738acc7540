/*
 * Holds one immutable snapshot of transmission metrics. The native side supplies them as doubles,
 * and the two scores are turned into enums once, in the constructor. Both enums use the same
 * thresholds in quarter steps, strict greater-than at 0.75, 0.5, 0.25 and 0.0. The lowest value
 * covers zero, negative scores and NaN.
 */
package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;

/**
 * Transmission statistics
 */
public class TransmissionStats {
    /**
     * Measured bitrate
     */
    public final double  measuredBitrate;
    /**
     * Recommended bitrate
     */
    public final double  recommendedBitrate;
    /**
     * Round trip time
     */
    public final double  roundTripTime;
    /**
     * Broadcast quality
     */
    public final BroadcastQuality broadcastQuality;
    /**
     * Network health
     */
    public final NetworkHealth networkHealth;

    TransmissionStats(double measuredBitrate, double recommendedBitrate, double roundTripTime, double broadcastQuality, double networkHealth) {
        this.measuredBitrate = measuredBitrate;
        this.recommendedBitrate = recommendedBitrate;
        this.roundTripTime = roundTripTime;
        // Only the enum form is kept; the raw score is not stored.
        this.broadcastQuality = BroadcastQuality.of(broadcastQuality);
        this.networkHealth = NetworkHealth.of(networkHealth);
    }

    @SuppressLint("DefaultLocale")
    public String toString() {
        // %f prints six decimals, and the default locale picks the decimal separator, which the
        // annotation allows.
        return String.format("Transmission statistics: measuredBitrate=%f;recommendedBitrate=%f;roundTripTime=%f;broadcastQuality=%s;networkHealth=%s",
            measuredBitrate, recommendedBitrate, roundTripTime, broadcastQuality.toString(), networkHealth.toString());
    }

    /**
     * Network health, mapped from a score in quarter steps
     */
    public enum NetworkHealth {
        EXCELLENT,
        HIGH,
        MEDIUM,
        LOW,
        BAD;

        /**
         * 0.8 gives EXCELLENT, 0.5 exactly gives MEDIUM because the test is strict, and 0.0, any
         * negative value or NaN falls through to BAD.
         */
        private static NetworkHealth of(double value) {
            if (value > 0.75) {
                return EXCELLENT;
            }
            if (value > 0.5) {
                return HIGH;
            }
            if (value > 0.25) {
                return MEDIUM;
            }
            if (value > 0.0) {
                return LOW;
            }
            return BAD;
        }
    }

    /**
     * Broadcast quality, mapped from a score in quarter steps
     */
    public enum BroadcastQuality {
        NEAR_MAXIMUM,
        HIGH,
        MEDIUM,
        LOW,
        NEAR_MINIMUM;

        /**
         * 0.26 gives MEDIUM, 0.25 gives LOW, and NaN fails every comparison and yields
         * NEAR_MINIMUM.
         */
        private static BroadcastQuality of(double value) {
            if (value > 0.75) {
                return NEAR_MAXIMUM;
            }
            if (value > 0.5) {
                return HIGH;
            }
            if (value > 0.25) {
                return MEDIUM;
            }
            if (value > 0.0) {
                return LOW;
            }
            return NEAR_MINIMUM;
        }
    }
}
