/*
 * Timing constants: 15 s buckets and a one-hour session limit.
 */
package io.confluent.monitoring.common;

public class TimeBucket {

    public static final long SIZE = 15 * 1000L; // milliseconds

    public static final long MAX_SESSION_DURATION = 60 * 60 * 1000L; // milliseconds
}
