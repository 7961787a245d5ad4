/*
 * Drives the Maio adapter as an app and the mediation layer would, under Robolectric and the stub
 * maio SDK. start stocks two zones, runs init with a Maio config and one other, and builds an
 * adapter whose listener records each event as text. fetch and await poll those records. run
 * fetches and shows spots 1 and 2, fetches spot 3, and waits for two logged tracking URLs.
 * MaioTest reuses these helpers.
 */
package com.jalreza.videoreward.mediationadapter;

import android.app.Activity;

import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardParam;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardSpot;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.maio.sdk.android.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The start: an app and the SDK's mediation layer around the Maio adapter; mvn test -Dtest=MaioExample */
@RunWith(RobolectricTestRunner.class)
public class MaioExample
{
	/**
	 * Copy-on-write, so the waiting checks can read it while events are added.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();
	Activity activity;
	Maio maio;

	static AdstirVideoRewardSpot spot(int spot, String mediaId, String zoneId)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("MediaID", mediaId);
		parameters.put("ZoneID", zoneId);
		return new AdstirVideoRewardSpot(spot, new AdstirVideoRewardParam(parameters));
	}

	static AdstirVideoRewardConfig config(String className, AdstirVideoRewardSpot... spots)
	{
		return new AdstirVideoRewardConfig(className, Arrays.asList(spots));
	}

	/** The app's activity, maio's ads in stock, init, and an adapter as the mediation layer makes it. */
	void start()
	{
		// Prints the captured Android log, Log's output included, to standard out.
		ShadowLog.stream = System.out;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		b_2.stock.addAll(Arrays.asList("zone-1", "zone-2"));
		ArrayList<AdstirVideoRewardConfig> configs = new ArrayList<AdstirVideoRewardConfig>();
		configs.add(config("Maio", spot(1, "media-1", "zone-1"), spot(2, "media-1", "zone-2")));
		// Spot 3 sits in a config not named Maio, and MaioTest expects onFailed(3) for it.
		configs.add(config("Other", spot(3, "media-3", "zone-3")));
		Maio.init(activity, configs, "user-1");
		maio = new Maio();
		maio.setActivity(activity);
		maio.setListener((AdapterBase.Listener) Proxy.newProxyInstance(AdapterBase.Listener.class.getClassLoader(),
				new Class<?>[] {AdapterBase.Listener.class}, (proxy, method, args) -> {
					// No arguments give empty brackets, a result gives its status, anything else
					// its first argument: onStart(), onFinished(SHOWN), onLoad(1).
					Object arg = args == null ? "" : args[0] instanceof AdstirVideoRewardResult ? ((AdstirVideoRewardResult) args[0]).getStatus() : args[0];
					String event = method.getName() + "(" + arg + ")";
					System.out.println("listener: " + event);
					events.add(event);
					return null;
				}));
		// These values reappear in the saved reward info and the tracking URL that MaioTest
		// checks.
		maio.setAdId("ifa-1");
		AdstirVideoRewardDistResponse dist = new AdstirVideoRewardDistResponse();
		dist.setSpId(7);
		dist.setNid(8);
		dist.setRwdId("rwd-1");
		dist.setCurrency("coin");
		dist.setAmount("10");
		maio.setDistResponse(dist);
	}

	/** Runs the UI thread until done, for 5 s at most. */
	static void await(BooleanSupplier done) throws InterruptedException
	{
		// At most 100 rounds of 50 ms; on time-out it returns without failing, so callers assert
		// afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	static List<String> trackingUrls()
	{
		List<String> urls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.msg.startsWith("trackingUrl="))
				urls.add(item.msg);
		}
		return urls;
	}

	void fetch(int spot) throws InterruptedException
	{
		maio.fetch(spot);
		// Stops at whichever outcome arrives first for this spot.
		await(() -> events.contains("onLoad(" + spot + ")") || events.contains("onFailed(" + spot + ")"));
	}

	@Test
	public void run() throws InterruptedException
	{
		start();
		for (int spot = 1; spot <= 2; spot++)
		{
			fetch(spot);
			// The stub plays each ad to a completed finish, and the two finishes lead to the two
			// tracking URLs awaited below.
			maio.show(spot);
		}
		fetch(3);
		await(() -> trackingUrls().size() == 2);
	}
}
