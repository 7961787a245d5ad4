/*
 * Checks the Maio adapter against the stub maio SDK through MaioExample's helpers. The tests cover
 * which spots init keeps, the saved reward info and outcomes of fetch, the order of events from
 * show, how raw SDK events map to listener calls, the reward callback URL, and reading the saved
 * info back.
 */
package com.jalreza.videoreward.mediationadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardDistResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import jp.maio.sdk.android.a_2;
import jp.maio.sdk.android.b_2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MaioTest
{
	final MaioExample app = new MaioExample();

	/**
	 * Maio's state is static, so its maps, media id and last instance are cleared, along with the
	 * stub's stock, before each test.
	 */
	@Before
	public void reset()
	{
		Maio.mediaId = null;
		Maio.zoneIds.clear();
		Maio.spots.clear();
		Maio.canShow.clear();
		Maio.lastInstance = null;
		b_2.stock.clear();
	}

	@Test
	public void initKeepsTheMaioSpotsOfOneMediaIdOnce()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		b_2.stock.add("zone-1");
		ArrayList<AdstirVideoRewardConfig> configs = new ArrayList<AdstirVideoRewardConfig>();
		configs.add(MaioExample.config("Other", MaioExample.spot(3, "media-1", "zone-3")));
		// Spot 3 is dropped for its config name, and spot 2 for a media id other than the first
		// Maio spot's.
		configs.add(MaioExample.config("Maio", MaioExample.spot(1, "media-1", "zone-1"), MaioExample.spot(2, "media-2", "zone-2")));
		Maio.init(activity, configs, "user-1");
		// A second init changes nothing: media id, zones and user stay from the first.
		Maio.init(activity, new ArrayList<AdstirVideoRewardConfig>(Arrays.asList(MaioExample.config("Maio", MaioExample.spot(4, "media-4", "zone-4")))), "user-4");
		assertEquals("media-1", Maio.mediaId);
		assertEquals(Collections.singletonMap(1, "zone-1"), Maio.zoneIds);
		assertEquals(Collections.singletonMap("zone-1", 1), Maio.spots);
		// Only zone-1 is in stock, so only it is marked showable.
		assertEquals(Collections.singletonMap("zone-1", true), Maio.canShow);
		assertEquals("user-1", Maio.mediaUserId);
	}

	@Test
	public void fetchSavesTheRewardInfoThenLoadsOrFails() throws Exception
	{
		app.start();
		app.fetch(3);
		// Not awaited, so the three outcomes may arrive in any order, which the set comparison
		// below allows.
		app.maio.fetch(1);
		app.fetch(2);
		MaioExample.await(() -> app.events.size() == 3);
		assertEquals(new HashSet<String>(Arrays.asList("onFailed(3)", "onLoad(1)", "onLoad(2)")), new HashSet<String>(app.events));
		// The info file holds JSON keyed by media id, and the test expects the entry to hold the
		// values from fetch(2), zone-2.
		JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "adstir_reward_info.dat").toPath()), "UTF-8")).getJSONObject("media-1");
		assertEquals("user-1 ifa-1 zone-2 7 8 coin 10", String.join(" ", info.getString("user"), info.getString("ifa"), info.getString("zoneid"), info.getString("spid"), info.getString("nid"), info.getString("currency"), info.getString("amount")));
		// Only the presence of this key, limit followed by the user id, is checked.
		assertTrue(info.has("limituser-1"));
	}

	@Test
	public void showPlaysTheZoneWhenItCanShow() throws Exception
	{
		app.start();
		app.fetch(1);
		app.events.clear();
		app.maio.show(1);
		// With zone-2 out of stock, show(2) gets onStartFailed(2) and none of the play events.
		b_2.stock.remove("zone-2");
		app.maio.show(2);
		assertEquals(Arrays.asList("onStart()", "onFinished(SHOWN)", "onReward()", "onClose()", "onStartFailed(2)"), app.events);
	}

	@Test
	public void skipClickAndFailureReachTheListener() throws Exception
	{
		app.start();
		app.fetch(1);
		app.maio.show(1);
		app.events.clear();
		// Calls the stub's saved listener directly. A finish that is not completed must give
		// SKIPPED and then onRewardCanceled. A failure in zone-1 must be reported as spot 1 and
		// must clear its canShow flag.
		b_2.listener.onFinishedAd(3, false, 5, "zone-1");
		b_2.listener.onClickAd("zone-1");
		b_2.listener.onFailed(a_2.NETWORK, "zone-1");
		assertEquals(Arrays.asList("onFinished(SKIPPED)", "onRewardCanceled()", "onClicked()", "onFailed(1)"), app.events);
		assertFalse(Maio.canShow.get("zone-1"));
	}

	@Test
	public void completedAdLogsTheRewardCallbackUrl() throws Exception
	{
		app.start();
		app.fetch(1);
		app.maio.show(1);
		MaioExample.await(() -> MaioExample.trackingUrls().size() == 1);
		// A new reward id must change the validation, since the reward id is hashed into the
		// signature.
		app.maio.getDistResponse().setRwdId("rwd-2");
		app.maio.show(1);
		MaioExample.await(() -> MaioExample.trackingUrls().toString().contains("rwd_id=rwd-2"));
		List<String> urls = MaioExample.trackingUrls();
		assertTrue(urls.get(0), urls.get(0).contains("?spid=7&nid=8&user=user-1&ifa=ifa-1&rwd_id=rwd-1&rwd_currency=coin&rwd_amount=10&validation="));
		assertNotEquals(urls.get(0).replaceAll(".*validation=", ""), urls.get(urls.size() - 1).replaceAll(".*validation=", ""));
	}

	@Test
	public void loadRewardInfosReadsBackTheSavedFileForTheMediaId() throws Exception
	{
		app.start();
		// Saves directly, without a fetch, from the values that start set.
		assertTrue(app.maio.saveRewardInfos());
		// Cleared so the check below shows that loading sets it again.
		Maio.mediaUserId = null;
		Maio maio = new Maio();
		maio.setActivity(app.activity);
		assertTrue(maio.loadRewardInfos());
		AdstirVideoRewardDistResponse dist = maio.getDistResponse();
		assertEquals(Arrays.asList("ifa-1", 7, 8, "coin", "10", "user-1"), Arrays.asList(maio.getAdId(), dist.getSpId(), dist.getNid(), dist.getCurrency(), dist.getAmount(), Maio.mediaUserId));
		// The file has no entry for media-2, so loading then returns false.
		Maio.mediaId = "media-2";
		assertFalse(maio.loadRewardInfos());
	}
}
