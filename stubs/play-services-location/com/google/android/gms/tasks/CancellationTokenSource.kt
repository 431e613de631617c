// Stand-in for Google Play services' cancellation token (com.google.android.gms.tasks), only as the
// app uses it: a token to hand to getCurrentLocation.
package com.google.android.gms.tasks

class CancellationToken

/**
 * It has no cancel(), unlike Play services' source.
 */
class CancellationTokenSource {
    val token = CancellationToken()
}
