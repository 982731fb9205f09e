/*
 * A Clock whose time changes only when a test sets it. It starts at epoch millisecond 0, so
 * time-based code gives repeatable results.
 */
package io.confluent.monitoring.clients.interceptor;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

public class MockClock extends Clock {

    private volatile long currentTimeMillis = 0;

    public void setCurrentTimeMillis(long currentTimeMillis) {
        this.currentTimeMillis = currentTimeMillis;
    }

    @Override
    public long millis() {
        return currentTimeMillis;
    }

    @Override
    public Instant instant() {
        return Instant.ofEpochMilli(currentTimeMillis);
    }

    @Override
    public ZoneId getZone() {
        return ZoneOffset.UTC;
    }

    @Override
    public Clock withZone(ZoneId zone) {
        // Any zone gives back this same UTC clock.
        return this;
    }
}
