/*
 * Pairs a class name with its spots, holding the list as passed, not copied; MaioTest shows Maio's
 * init taking only configs named Maio.
 */
package com.jalreza.videoreward;

import java.util.List;

public class AdstirVideoRewardConfig
{
	private final String className;
	private final List<AdstirVideoRewardSpot> spots;

	public AdstirVideoRewardConfig(String className, List<AdstirVideoRewardSpot> spots)
	{
		this.className = className;
		this.spots = spots;
	}

	public String getClassName() { return className; }

	public List<AdstirVideoRewardSpot> getSpots() { return spots; }
}
