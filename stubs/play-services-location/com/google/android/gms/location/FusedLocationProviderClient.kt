// Stand-in for Google Play services' fused location client (see LocationServices.kt): the current
// place is the newest fix that the phone's LocationManager holds from any of its providers.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

class FusedLocationProviderClient(private val context: Context) {

    /**
     * The priority and token are ignored here, and the newest stored fix is returned; Play
     * services' client uses the priority to get a fresh fix and can be cancelled through the
     * token.
     */
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?> {
        val task = Task<Location?>()
        try {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                throw SecurityException("Location permission is not granted.")
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val fixes = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }
            task.succeed(fixes.maxByOrNull { it.elapsedRealtimeNanos })
        } catch (e: Exception) {
            task.fail(e)
        }
        return task
    }
}
