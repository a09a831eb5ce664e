/*
 * Schedules and runs a one-off background job that refreshes every placed widget of the
 * SimpleWidget and RectWidget providers. scheduleJob registers job id 0 with the JobScheduler.
 * When the system starts the job, onStartJob dispatches on that id to updateWidgets, which asks
 * each provider's updater to start an update for each of its widget ids.
 */
package com.mellaren.wificls

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.format.DateUtils

import com.mellaren.wificls.widget.RectWidget
import com.mellaren.wificls.widget.SimpleWidget

class MyJobService : JobService() {

    private lateinit var prefs: SharedPreferences
    private lateinit var context: Context

    override fun onStartJob(params: JobParameters?): Boolean {
        // context and prefs are set before any job work runs, because updateWidgets needs context;
        // job ids other than 0 do nothing.
        context = applicationContext
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        when (params?.jobId) {
            0 -> updateWidgets()
        }
        // Returning false tells the scheduler that the job is already complete once the updates
        // have been started.
        return false
    }

    private fun updateWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(context)

        var widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, SimpleWidget::class.java))
        if (widgetIds != null && widgetIds.isNotEmpty()) {
            widgetIds.indices
                    .map { widgetIds[it] }
                    .forEach { SimpleWidget.updater.startUpdate(context, it) }
        }

        widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, RectWidget::class.java))
        if (widgetIds != null && widgetIds.isNotEmpty()) {
            widgetIds.indices
                    .map { widgetIds[it] }
                    .forEach { RectWidget.updater.startUpdate(context, it) }
        }
    }

    /**
     * Returning true asks the scheduler to reschedule the job if it is stopped early.
     */
    override fun onStopJob(params: JobParameters?): Boolean = true

    companion object {

        fun scheduleJob(ctxt: Context) {
            val context = ctxt.applicationContext
            val tm = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val serviceName = ComponentName(context, MyJobService::class.java)
            // Id 0 matches the branch in onStartJob, and scheduling again with the same id
            // replaces a pending job. The job needs no network, is not kept across reboots, and
            // runs no sooner than 5 s and no later than 10 s after it is scheduled.
            val builder = JobInfo.Builder(0, serviceName)
                    .apply {
                        setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                        setPersisted(false)
                        setMinimumLatency((5 * DateUtils.SECOND_IN_MILLIS).toLong())
                        setOverrideDeadline((10 * DateUtils.SECOND_IN_MILLIS).toLong())
                    }
            tm.schedule(builder.build())
        }
    }
}
