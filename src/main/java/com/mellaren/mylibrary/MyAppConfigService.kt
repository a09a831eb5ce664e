/*
 * Keeps a JSON config, cached in the default shared preferences, up to date through a daily
 * JobScheduler job. The companion's schedule replaces job 0 with a persisted periodic job that
 * carries the URL in its extras. When the system runs the job, onStartJob passes the URL to
 * fetchAndStore, which downloads on a worker thread and then calls jobFinished. onStartJob must
 * run first because it sets the context that getContext reads.
 */
package com.mellaren.mylibrary

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import android.preference.PreferenceManager
import org.apache.commons.io.IOUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class MyAppConfigService: JobService() {

    private lateinit var context: Context

    private fun getContext()        = context

    /**
     * Returns the response body with its line breaks removed, because readLine strips line
     * terminators and each line is appended directly. Any status other than 200, or an
     * IOException, yields null. The finally block releases the reader and the connection on every
     * path.
     */
    private fun downloadConfig(url: String): String? {
        var result: String? = null
        var reader: BufferedReader? = null
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.readTimeout = 10000
            connection.connectTimeout = 15000
            connection.requestMethod = "GET"

            connection.connect()

            result = if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                reader = BufferedReader(InputStreamReader(connection.inputStream))
                val json = StringBuilder()
                var line = reader.readLine()
                while (line != null) {
                    json.append(line)
                    line = reader.readLine()
                }
                json.toString()
            } else {
                null
            }
        } catch (e: IOException) {
            null
        } finally {
            IOUtils.closeQuietly(reader)
            connection?.disconnect()
        }
        return result
    }

    private fun fetchAndStore(url: String, params: JobParameters) {
        // A separate thread is used because JobService callbacks run on the main thread. Passing
        // false to jobFinished asks for no backoff retry, even when the download returned null.
        val getAndStoreConfig = Thread {
            val prefs = PreferenceManager.getDefaultSharedPreferences(getContext())
            val oldJson = prefs.getString("app_config_json_v2", null)
            val newJson = downloadConfig(url)
            // Only store the downloaded config when it differs from the cached one
            if ((newJson != null) && (newJson != oldJson))
                prefs.edit().putString("app_config_json_v2", newJson).apply()
            jobFinished(params, false)
        }
        getAndStoreConfig.start()
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        context = applicationContext
        // When params is null, jobId becomes -1, which fails the id check below, so nothing is
        // fetched.
        val jobId = params?.jobId ?: -1
        val url = params?.extras?.getString("url")
        if (((jobId == 0) || (jobId == 1)) && (url != null) && (params != null)) {
            fetchAndStore(url, params)
        }
        // Returning true tells the scheduler that work continues until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks the scheduler to reschedule the job if it is stopped early.
        return true
    }

    companion object {

        fun schedule(ctxt: Context, url: String) {
            val bundle = PersistableBundle().apply {
                putString("url", url)
            }
            val app = ctxt.applicationContext
            val component = ComponentName(app, MyAppConfigService::class.java)
            val jobScheduler = app.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
            // Removes this config job (id 0) only; the app's other jobs stay.
            jobScheduler.cancel(0)
            val jobInfo = JobInfo.Builder(0, component).run {
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                setPersisted(true)
                setExtras(bundle)
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
                setPeriodic(1000L * 60 * 60 * 24)
                build()
            }
            jobScheduler.schedule(jobInfo)
        }
    }
}
