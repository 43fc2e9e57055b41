/*
 * Turns each broadcast it receives into a connected/disconnected callback: on every onReceive it
 * asks ConnectivityManager for the active network and passes its connected state to the lambda
 * given at construction.
 */
package org.mibevio.spa.container

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log

class ContainerBroadcastReceiver(val connectionChange: (Boolean)->Unit): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a context no system service can be fetched, so the callback is skipped.
        if (context == null) {
            return
        }
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        Log.d("Container", "Connection change "+connectivityManager.activeNetworkInfo)
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        if (activeNetwork != null) {
            connectionChange(activeNetwork.isConnected)
        }
        else {
            connectionChange(false)
        }
    }
}
