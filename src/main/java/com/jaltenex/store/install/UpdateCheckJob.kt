package com.jaltenex.store.install

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import kotlin.concurrent.thread

/**
 * The scheduled update check; the work itself lives in [UpdateCheck].
 */
class UpdateCheckJob : JobService() {
  override fun onStartJob(params: JobParameters): Boolean {
    // The scan runs off the main thread. True keeps the job running
    // until it is reported done.
    thread(name = "update-check") {
      try {
        // The service itself serves as the context.
        UpdateCheck.run(this, notify = true)
      } catch (e: Throwable) {
        Log.w("JaltenexUpdates", "update check failed", e)
      }
      // Reported done even after a failure; false asks for no retry, so the next periodic run
      // comes as usual.
      jobFinished(params, false)
    }
    return true
  }

  // Asks the system to run a stopped check again.
  override fun onStopJob(params: JobParameters): Boolean = true
}
