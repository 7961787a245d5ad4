/*
 * A subclass implements fetch, show and the lifecycle calls, and reports its network's events
 * through the on-methods, each of which passes the event unchanged to the single listener.
 * setListener must come before any event, since with no listener every on-method throws
 * NullPointerException. The activity, ad id and distribution response held here are set from
 * outside and read by subclasses, so they must be in place before fetch or show needs them.
 */
package com.jalreza.videoreward.mediationadapter;

import android.app.Activity;

import com.jalreza.videoreward.AdstirVideoRewardDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The base of the mediation adapters: each hands its ad network's events on to the listener. */
public abstract class AdapterBase
{
	public interface Listener
	{
		void onLoad(int spot);
		void onFailed(int spot);
		void onStart();
		void onStartFailed(int spot);
		void onFinished(AdstirVideoRewardResult result);
		void onReward();
		void onRewardCanceled();
		void onClose();
		void onClicked();
	}

	protected Activity activity;
	private Listener listener;
	private String adId;
	private AdstirVideoRewardDistResponse distResponse;

	public void setActivity(Activity activity) { this.activity = activity; }

	public void setListener(Listener listener) { this.listener = listener; }

	public abstract void pause();

	public abstract void fetch(int spot);

	public abstract void show(int spot);

	public abstract void resume(Activity activity);

	public abstract void destroy();

	public void onLoad(int spot) { listener.onLoad(spot); }

	public void onFailed(int spot) { listener.onFailed(spot); }

	public void onStart() { listener.onStart(); }

	public void onStartFailed(int spot) { listener.onStartFailed(spot); }

	public void onFinished(AdstirVideoRewardResult result) { listener.onFinished(result); }

	public void onReward() { listener.onReward(); }

	public void onRewardCanceled() { listener.onRewardCanceled(); }

	public void onClose() { listener.onClose(); }

	public void onClicked() { listener.onClicked(); }

	public String getAdId() { return adId; }

	public void setAdId(String adId) { this.adId = adId; }

	public AdstirVideoRewardDistResponse getDistResponse() { return distResponse; }

	public void setDistResponse(AdstirVideoRewardDistResponse distResponse) { this.distResponse = distResponse; }

	/** The reward callback's validation: a hex SHA-256 digest of the version and the reward id. */
	public String getSignature(String version, String rwdId) throws NoSuchAlgorithmException
	{
		// The hashed text is the version, a colon and the reward id in UTF-8; version 1 and reward
		// id rwd-1 give the text 1:rwd-1.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((version + ":" + rwdId).getBytes(StandardCharsets.UTF_8));
		// A signum of 1 reads the 32 bytes as unsigned, and %064x restores the leading zeros
		// BigInteger drops, so the result is always 64 hex digits.
		return String.format("%064x", new BigInteger(1, digest));
	}
}
