// Stand-in for the ad SDK (an ad service is not rebuilt here): a request that asks for nothing.
package com.google.android.gms.ads

class AdRequest {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
