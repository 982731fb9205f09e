/*
 * Hands out the default MonitoringMessage, the empty start of each base message.
 */
package io.confluent.monitoring.common;

import io.confluent.monitoring.record.Monitoring.MonitoringMessage;

public class MonitoringMessageUtil {

    public static MonitoringMessage baseMonitoringMessage() {
        return MonitoringMessage.getDefaultInstance();
    }
}
