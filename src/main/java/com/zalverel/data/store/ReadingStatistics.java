package com.zalverel.data.store;

import java.util.HashMap;
import java.util.Map;

/**
 * The filter (spread type 0 all, 1 day cards, 2 spreads; a period, 6 for all time, with its time
 * range) and the results of DatabaseHelper.getStatistics.
 */
public class ReadingStatistics {
	public int spreadFilter;
	public int period = 6;
	public long startTime;
	public long endTime;

	public int readingCount;
	public int cardCount;
	public Map<Card, CardStatistic> cardStats = new HashMap<>();

	public void reset() {
		readingCount = 0;
		cardCount = 0;
		cardStats = new HashMap<>();
	}
}
