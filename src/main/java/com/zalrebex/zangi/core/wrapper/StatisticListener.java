package com.zalrebex.zangi.core.wrapper;

/**
 * Call traffic statistics reported by the native engine.
 */
public interface StatisticListener {
    void updateStatistic(int sentBytes, int receivedBytes, double avTime, double maxTime, double minTime, int receivedPackets, int sentPackets);

    void updateBCStatistic(int bundleCount, int bdn12444Min, int bdn125);
}
