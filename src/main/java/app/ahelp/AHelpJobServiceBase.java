/*
 * Base JobService that runs the subclass's startProcessing on a new background thread and then
 * calls jobFinished without rescheduling; onStartJob returns true to keep the job alive until
 * then, and declines jobs that have no extras. onStopJob returning true asks the scheduler to
 * reschedule a job that was stopped early.
 */
package app.ahelp;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class AHelpJobServiceBase extends JobService {

    public boolean onStartJob(final JobParameters jobParameters) {
        if (jobParameters.getExtras() == null)
            return false;

        final JobService jobService = this;
        final JobParameters finalJobParameters = jobParameters;

        // Process the job on a background thread.
        Thread bgThread = new Thread(new Runnable() {
            public void run() {
                startProcessing(jobService, finalJobParameters);

                jobFinished(finalJobParameters, false);
            }
        }, "OS_JOBSERVICE_BASE");
        bgThread.start();
        return true;
    }

    abstract void startProcessing(JobService jobService, JobParameters jobParameters);


    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }
}
