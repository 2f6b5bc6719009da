// Stand-in for the Google Mobile Ads SDK (MobileAds): Google's ad servers can't be reached here,
// so initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
