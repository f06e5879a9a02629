/*
 * Pairs a spread option with the score a search gave it.
 */
package com.zalverel.data.store;

public class ResultEntry {
	
	public SchemaOption result;
	public int score;
	
	public ResultEntry(SchemaOption result, int score) {
		
		this.result = result;
		this.score = score;
	}
}
