/*
 * On process start, initializes LocalUi, creates notification channels and fetches the push token.
 */
package com.brarerel.app

import android.app.Application

class Call9meApp : Application() {
    override fun onCreate() {
        super.onCreate()
        LocalUi.init(this)
        Notifications.createChannels(this)
        Push.fetchToken(this)
    }
}
