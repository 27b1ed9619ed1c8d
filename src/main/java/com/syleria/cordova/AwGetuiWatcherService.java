/*
 * Job run by the periodic job that AwGetui.initialize schedules; each run asks the system to start
 * the push and guardian services and then reports that the job is finished.
 */
package com.syleria.cordova;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import org.apache.cordova.LOG;

public class AwGetuiWatcherService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        startService();

        LOG.i("AwGetuiWatcherService", "onStartJob");

        // Passing false requests no retry; a periodic job comes back on its own schedule anyway.
        jobFinished(jobParameters, false);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the scheduler not to retry a stopped run.
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    private void startService() {
        LOG.i("AwGetuiWatcherService", "startService");
        // Nothing changes either flag, so both services are started on every run; starting a
        // service that is already running only delivers another start command to it.
        boolean isPushServiceRunning = false;
        boolean isGuardianServiceRunning = false;

        if (!isPushServiceRunning) {
            Intent pushIntent = new Intent(getBaseContext(), AwGetuiPushService.class);
            getBaseContext().startService(pushIntent);
        }
        if (!isGuardianServiceRunning) {
            Intent guardianIntent = new Intent(getBaseContext(), AwGetuiGuardianService.class);
            getBaseContext().startService(guardianIntent);
        }
    }
}
