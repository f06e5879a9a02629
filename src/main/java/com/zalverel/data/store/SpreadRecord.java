/*
 * Plain data holder for one spread's stored key, texts, image and order.
 */
package com.zalverel.data.store;

public class SpreadRecord {
	
	public int spreadKey;
	public String name;
	public String category;
	public String description;
	public String code;
	public String imageName;
	public int order;
}
