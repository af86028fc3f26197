// Stand-in for the ad SDK (an ad service is not rebuilt here): initialize starts nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, appId: String) {
    }
}
