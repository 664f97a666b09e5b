// Stand-in for Google Mobile Ads' AdSize, which is not served here: only the banner size AtMain asks for.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
