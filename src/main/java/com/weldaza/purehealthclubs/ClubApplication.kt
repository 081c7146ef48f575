/*
 * Initializes the provider when the process starts, before any activity, and lazily builds one
 * schedule service. Its URL is read only once, so a later preference change takes effect only in a
 * new process.
 */
package com.weldaza.purehealthclubs

import android.app.Application
import schedule.HttpScheduleService
import schedule.ScheduleService
import settings.AppSettings
import syrenix.SyreNixProvider

class ClubApplication : Application() {
    /**
     * The app's one schedule service, built on first use against the schedule_service_url setting.
     */
    val scheduleService: ScheduleService by lazy {
        HttpScheduleService(SyreNixProvider.httpClient, AppSettings(this).scheduleServiceUrl)
    }

    override fun onCreate() {
        super.onCreate()
        SyreNixProvider.initialize()
    }
}
