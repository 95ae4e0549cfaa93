package com.obvotix.hdstockwallpapers.core;

import java.io.Serializable;

/**
 * Each Wallpapers has the following data.
 */

public class NodeWallpaper implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Node name.
	 */
	public String name;
	public String author;
	public String coverUrl;
	public String thumbUrl;
	public String url;

}
