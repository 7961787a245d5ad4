// A stand-in for the maio ad SDK, which is not rebuilt here: why an ad failed.
package jp.maio.sdk.android;

public enum a_2 { NETWORK, VIDEO, UNKNOWN }
