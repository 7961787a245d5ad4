/*
 * Adapts an ad SDK's rewarded video to the AdapterBase lifecycle. init picks the configs whose
 * class name matches NAME, keeps one media ID and the spot-to-zone mapping in static maps, and
 * registers a listener on the UI thread. The listener's callbacks update the shared canShow map
 * and pass events on to lastInstance. fetch checks the manifest and free storage, writes the
 * reward info to a private JSON file in the background, then load polls canShow for up to 15
 * seconds before reporting onLoad or onFailed on the UI thread. All of this state is static and
 * shared by every instance, so init must run before fetch, load or show.
 */
package com.jalreza.videoreward.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardParam;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardSpot;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.maio.sdk.android.a_2;
import jp.maio.sdk.android.b_2;
import jp.maio.sdk.android.c;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Maio extends AdapterBase
{
	static String mediaUserId;
	static String mediaId;
	/**
	 * Spot from the most recent fetch; saveRewardInfos uses it to pick the zone, and onFailed
	 * falls back to it for zones that have no entry in spots.
	 */
	static int spot_no;
	/**
	 * Maps spot number to zone ID, and spots holds the reverse; both are filled only by init.
	 */
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, String> zoneIds = new HashMap<Integer, String>();
	public static HashMap<String, Integer> spots = new HashMap<String, Integer>();

	/**
	 * Zone ID to the last availability reported by didChangeCanShow, or false after onFailed; load
	 * waits only for a key to be present, whatever its value; every access locks on the map
	 * itself.
	 */
	static HashMap<String, Boolean> canShow = new HashMap<String, Boolean>();

	private static final String NAME = "Maio";

	/**
	 * Adapter that most recently called show; listener callbacks go only to it and are dropped
	 * while it is null.
	 */
	static Maio lastInstance;

	/**
	 * Static so that every instance serialises its writes to adstir_reward_info.dat on the same
	 * lock.
	 */
	private final static Object ADSTIR_REWARD_INFO_FILELOCK = new Object();
	private static final String REWARDED_VIDEO_CALLBACK_URL = "http://vr.reward-callback.example/video/reward/callback/maio_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
	AdstirVideoRewardDistResponse dist;

	private AdstirVideoRewardResult result;

	/**
	 * Formats the current time in the device's default time zone and locale.
	 */
	public static String getNowDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		final Date date = new Date(System.currentTimeMillis());
		return sdf.format(date);
	}
	/**
	 * True only when more than 1,048,576 bytes are free on the files directory's partition; fetch
	 * fails the spot otherwise.
	 */
	final boolean hasFreeSpace(){
		return activity.getFilesDir().getFreeSpace()>1024*1024; //1MByte

	}
	public static void init(final Activity activity, ArrayList<AdstirVideoRewardConfig> configs, String mediaUserId)
	{
		// A non-null mediaId marks init as done, so repeat calls return early; if no config
		// matched, mediaId stays null and a later call tries again.
		if (mediaId != null)
		{
			return;
		}
		try
		{
			synchronized (zoneIds)
			{
				Maio.mediaUserId = mediaUserId;
				//zoneIdsを初期化。
				for (AdstirVideoRewardConfig config : configs)
				{
					if (config.getClassName().equals(NAME))
					{
						for (AdstirVideoRewardSpot spot : config.getSpots())
						{
							int spot_no = spot.getSpot();
							AdstirVideoRewardParam param = spot.getParam();
							// Only spots sharing the first MediaID seen are kept; e.g. spots 1 and
							// 2 on media A and spot 3 on media B leave spot 3 without a zone, so
							// load fails it at once.
							if (mediaId==null || mediaId.equals(param.getParameter("MediaID"))) {
								mediaId = param.getParameter("MediaID");
								zoneIds.put(spot_no, param.getParameter("ZoneID"));
								spots.put(param.getParameter("ZoneID"), spot_no);
							}
						}
					}
				}
			}
		}
			catch (
					Exception e
					)
			{
				Log.e(e);
			}

			// Runs even if the config loop threw, using whatever mediaId had been set by then.
			activity.runOnUiThread(new Runnable()
			{
				@Override
					public void run ()
					{
						b_2.a(activity, mediaId, new c()
						{//初期化
							@Override
							public void onInitialized ()
							{
								Log.d(NAME + " initialized");
							}

							@Override
							public void didChangeCanShow (String zoneId, boolean newValue)
							{
								Log.d(NAME + " didChangeCanShow: " + zoneId + " : " + newValue);
								synchronized (canShow)
								{
									canShow.put(zoneId, newValue);
								}
							}

							@Override
							public void onClickAd (String zoneId)
							{
								Log.d(NAME + " onClickAd");
								if (lastInstance != null)
									lastInstance.onClicked();
							}

							@Override
							public void onFailed (a_2 reason, String zoneId)
							{
								Log.d(NAME + " onFailed. " + reason.toString());
								synchronized (canShow)
								{
									canShow.put(zoneId, false);
								}
								// Maps the zone back to its spot; an unknown zone reports the
								// static spot_no from the last fetch.
								if (lastInstance != null)
									lastInstance.onFailed(spots.containsKey(zoneId) ? spots.get(zoneId) : spot_no);
							}

							@Override
							public void onStartedAd (String zoneId)
							{
								Log.d(NAME + " onStartedAd");
								if (lastInstance != null)
									lastInstance.onStart();
							}

							@Override
							public void onCloseAd (String zoneId)
							{
								Log.d(NAME + " onCloseAd");
								if (lastInstance != null)
									lastInstance.onClose();
							}

							@Override
							public void onOpenAd (String zoneId)
							{
								Log.d(NAME + " onOpenAd");
							}

							@Override
							public void onFinishedAd (int playtime, boolean completed, int skipRequiredTime, String zoneId)
							{
								Log.d(NAME + " onFinishedAd");
								AdstirVideoRewardResult rslt = new AdstirVideoRewardResult();
								// A completed view reports SHOWN, grants the reward and starts
								// serverSideCallback; otherwise it reports SKIPPED and cancels the
								// reward. Both branches do nothing while lastInstance is null.
								if (completed)
								{
									rslt.setStatus(AdstirVideoRewardResult.Status.SHOWN);
									if (lastInstance != null)
									{
										lastInstance.onFinished(rslt);
										lastInstance.onReward();
										lastInstance.serverSideCallback();
									}
								}
								else
								{
									rslt.setStatus(AdstirVideoRewardResult.Status.SKIPPED);
									if (lastInstance != null)
									{
										lastInstance.onFinished(rslt);
										lastInstance.onRewardCanceled();
									}
								}
							}
						});
					}
			});
		}

		@Override
		public void pause ()
		{
		}
		final void load (final Activity activity, final int spot_no)
		{
			Log.d(NAME +"::load::Start");
			// A spot that init never mapped fails immediately, without waiting.
			final String zoneId = zoneIds.get(spot_no);
			if (zoneId==null)
			{
				onFailed(spot_no);
				return;
			}
			new Thread(new Runnable()
			{

				@Override
				public void run ()
				{
					// Checks once per second, up to 15 times, for any canShow entry for the zone;
					// on the first hit, b_2.a(zoneId) on the UI thread chooses between onLoad and
					// onFailed.
					for (int i=0; i < 15; i++)
					{					//15秒待つ
						synchronized (canShow)
						{
							if (canShow.containsKey(zoneId))
							{
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run ()
									{
										if (b_2.a(zoneId))
											onLoad(spot_no);
										else
										{
											onFailed(spot_no);
										}
									}
								});
								return;
							}
						}
						try
						{
									// An interrupted sleep is only printed, and the loop keeps
									// counting.
									Thread.sleep(1000);
							}
							catch (InterruptedException e)
							{
									e.printStackTrace();
							}
					}
							// Reached after about 15 seconds with no entry for the zone.
							activity.runOnUiThread(new Runnable()
							{
								@Override
									public void run ()
									{
										onFailed(spot_no);
									}
							});

						}
				}).start();
			}
				@Override
				public void fetch (int spot_no)
				{
				// Stored statically so that saveRewardInfos and the listener's onFailed fallback
				// see this spot.
				Maio.spot_no = spot_no;
				Log.d("Maio fetch "+spot_no);
				// Without the SDK's fullscreen activity declared in the manifest, the spot fails
				// before any disk work.
				if (!AndroidManifest.hasActivities(activity.getApplicationContext(), "jp.maio.sdk.android.AdFullscreenActivity")) {
						Log.e("There has no definition of the Maio's activity in AndroidManifest.xml. Please check the manual.");
						this.onFailed(spot_no);
						return;
				}

				// File work runs off the UI thread; onPostExecute is back on it, and only a
				// successful write goes on to load.
				new AsyncTask<Void, Void, Boolean>(){
					@Override
					protected Boolean doInBackground (Void... values){
						if (!hasFreeSpace()) return false;
						//データを取得して保存する。
						return saveRewardInfos();
					}
					@Override
					protected void onPostExecute (Boolean result){
						super.onPostExecute(result);
						if (! result) {
							Log.d("saveRewardInfos:failed");
							onFailed(spot_no);
							return;
						}
						Log.d("saveRewardInfos:succeed");
						load(activity, spot_no);
					}
				}.execute();
		}

		/**
		 * Joins the file's lines into one string without line breaks. If the JSON has an entry
		 * keyed by the current mediaId, it restores the ad ID, a new dist response and mediaUserId
		 * from it. A missing entry, a read error or a JSON error all give false.
		 */
		final boolean loadRewardInfos(){

			FileInputStream in = null;
			try {
				in = activity.openFileInput("adstir_reward_info.dat");
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				final String json = builder.toString();
				Log.d("Loaded json = "+json);
				JSONObject root = new JSONObject(json);
				//mediaIdで作ったJSONがすでに存在するか
				if (root.has(mediaId)){
					final JSONObject info = root.getJSONObject(mediaId);
					setAdId(info.getString("ifa"));
					dist = new AdstirVideoRewardDistResponse();
					dist.setSpId(info.getInt("spid"));
					dist.setNid(info.getInt("nid"));
					dist.setCurrency(info.getString("currency"));
					dist.setAmount(info.getString("amount"));
					setDistResponse(dist);
					Maio.mediaUserId = info.getString("user");
					return true;
				}else {
					return false;
				}
			} catch (Exception exception) {
				Log.d(exception);
			}finally {
				if (in!=null){
					try {
						in.close();
					}catch (Exception exception){Log.d(exception);}
				}
			}
			return false;
		}
		/**
		 * Replaces the whole file with one object keyed by mediaId, so entries for other media IDs
		 * are not kept. The timestamp's key is "limit" joined with the user ID. Any exception
		 * while building or writing gives false.
		 */
		final boolean saveRewardInfos(){
			synchronized (ADSTIR_REWARD_INFO_FILELOCK) {
				FileOutputStream output =  null;
				PrintWriter writer =  null;
				try {
					AdstirVideoRewardDistResponse dist = getDistResponse();
					output = activity.openFileOutput("adstir_reward_info.dat", Context.MODE_PRIVATE);
					String zoneId = zoneIds.get(spot_no);
					JSONObject jsonObject = new JSONObject() {
						{
							put(mediaId, new JSONObject() {
								{
									put("user", mediaUserId);
									put("ifa", getAdId());
									put("zoneid", zoneId);
									put("limit"+mediaUserId, getNowDate());
									put("spid", dist.getSpId());
									put("nid", dist.getNid());
									put("currency", dist.getCurrency());
									put("amount", dist.getAmount());
								}
							});
						}
					};
					String json = jsonObject.toString();
					Log.d("ADSTIR_REWARD_INFO JSON = " + json);
					writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"));
					writer.print(json);
					// The flush pushes the JSON to the stream before output is closed below, ahead
					// of the writer.
					writer.flush();
				} catch (Exception e) {
					// ファイル書き込みに失敗
					Log.d(e);
					return false;
				} finally {
					if (output != null ) {
						try {
							output.close();
						} catch (Exception e) {
							Log.d(e);
						}
					}
					if (writer != null ) {
						try {
							writer.close();
						} catch (Exception e) {
							Log.d(e);
						}
					}
				}
			}
			return true;
		}
	@Override
	public void show (final int nSpotNo)
	{
		Log.d(NAME + " Show:" + nSpotNo);
		// Holds the canShow lock that the listener also takes when it updates availability.
		synchronized (canShow)
		{
			lastInstance = this;
			String zoneId = zoneIds.get(nSpotNo);
			// Shows only when the spot has a zone, the listener has reported on that zone, and
			// b_2.a(zoneId) is true; otherwise it reports onStartFailed.
			if (zoneId!=null && canShow.containsKey(zoneId) && b_2.a(zoneId))
			{                                       //表示可能。
				b_2.b(zoneId);
			}
			else
			{
				lastInstance.onStartFailed(nSpotNo);
			}
		}
	}

	@Override
	public void resume (Activity activity)
	{
	}

	@Override
	public void destroy ()
	{
	}
	/**
	 * On a new thread, fills the callback template's eight placeholders in order from the dist
	 * response, the user, the ad ID and a signature over the reward ID, then logs the URL.
	 */
	private void serverSideCallback() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					AdstirVideoRewardDistResponse dist= null;
					try {
						// A failure here is only printed; whatever the next lines throw is caught
						// and logged by the outer catch.
						dist = getDistResponse();
					} catch (Exception e) {
						e.printStackTrace();
					}
					final int spid = dist.getSpId();
					final int nid = dist.getNid();
					final String mediaUser = mediaUserId;
					final String ifa = getAdId();
					final String currency = dist.getCurrency();
					final String amount = dist.getAmount();
					final String validation = getSignature("3.0", dist.getRwdId());

					final String url = String.format(REWARDED_VIDEO_CALLBACK_URL,spid, nid, mediaUser, ifa, dist.getRwdId() , currency, amount, validation);
					Log.d("MaioCallback URL = "+url);
					Log.d("trackingUrl=" + url);
				} catch (Exception e) {
					Log.e(e);
				}
			}
		}).start();
	}
}
