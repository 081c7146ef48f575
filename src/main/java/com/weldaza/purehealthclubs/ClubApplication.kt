package com.weldaza.purehealthclubs

import android.app.Application
import syrenix.SyreNixProvider

class ClubApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SyreNixProvider.initialize()
    }
}
