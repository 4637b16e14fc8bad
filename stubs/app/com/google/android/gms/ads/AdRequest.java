/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads). It carries nothing:
 * the ad service is not rebuilt.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
