// Stand-in for Google Play services' location API (com.google.android.gms:play-services-location),
// whose client needs the Google Play services app, which this host lacks. Only the members the app
// calls; the place is read from the phone's own android.location.LocationManager.
package com.google.android.gms.location

import android.app.Activity

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}
