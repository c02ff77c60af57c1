// Stand-in for the Google Mobile Ads SDK's InterstitialAd, which is not served here; the music
// screen only declares a field of this type.
package com.google.android.gms.ads;

public class InterstitialAd {
}
