/*
 * Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads): only the BANNER constant
 * the app passes to AdView, which ignores it.
 */
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
