// A stand-in for the maio ad SDK, which is not rebuilt here: the listener of its events.
package jp.maio.sdk.android;

public interface c
{
	void onInitialized();
	void didChangeCanShow(String zoneId, boolean newValue);
	void onClickAd(String zoneId);
	void onFailed(a_2 reason, String zoneId);
	void onStartedAd(String zoneId);
	void onCloseAd(String zoneId);
	void onOpenAd(String zoneId);
	void onFinishedAd(int playtime, boolean completed, int skipRequiredTime, String zoneId);
}
