// A stand-in for the maio ad SDK, which is not rebuilt here: it serves the zones in stock,
// and plays an ad as a played-through video; the example and tests stock ads and raise other events.
package jp.maio.sdk.android;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class b_2
{
	public static final Set<String> stock = new HashSet<String>();
	public static c listener;

	/** Starts the SDK for a media: each zone in stock can show. */
	public static void a(Activity activity, String mediaId, c listener)
	{
		b_2.listener = listener;
		listener.onInitialized();
		for (String zoneId : stock)
		{
			listener.didChangeCanShow(zoneId, true);
		}
	}

	/** Whether the zone has an ad in stock. */
	public static boolean a(String zoneId) { return stock.contains(zoneId); }

	/** Plays the zone's ad to its end. */
	public static void b(String zoneId)
	{
		listener.onOpenAd(zoneId);
		listener.onStartedAd(zoneId);
		listener.onFinishedAd(30, true, 5, zoneId);
		listener.onCloseAd(zoneId);
	}
}
