/*
 * Application subclass that installs MultiDex support as soon as the base context is attached,
 * before other app code runs.
 */
package ru.dalnoto.dedmoroz

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex

class App : Application() {

    override fun onCreate() {
        super.onCreate()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
