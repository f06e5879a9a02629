/*
 * Holds one promoted app's display name, package name, drawable names for icon, banner and
 * thumbnail, and a width and height. Only the second constructor sets featured; the first leaves
 * it false.
 */
package com.zalverel.tarotcore;

public class AppPromo {
	public String name, packageName, description, tagline;
	public String iconName, bannerName, thumbnailName;
	public int width, height;
	public boolean featured = false;

	public AppPromo(String name, String packageUrl, String iconName, String bannerName, String thumbnailName, int width, int height) {
		this.name = name;
		// The packageUrl argument is stored as packageName.
		this.packageName = packageUrl;
		this.iconName = iconName;
		this.bannerName = bannerName;
		this.thumbnailName = thumbnailName;
		this.width = width;
		this.height = height;
	}
	public AppPromo(String name, String packageUrl, String iconName, String bannerName, String thumbnailName, int width, int height, boolean isFreeware) {
		this(name, packageUrl, iconName, bannerName, thumbnailName, width, height);
		featured = isFreeware;
	}
}
