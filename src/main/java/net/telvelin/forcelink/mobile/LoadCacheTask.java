/*
 * Runs ApplicationManager.getInstance(this) on the background thread and turns the table counts it
 * reports into a percentage. Progress from other threads goes through publishProgress and
 * onProgressUpdate, so showProgress always runs on the main thread. onPostExecute hides the bar
 * once loading ends.
 */
package net.telvelin.forcelink.mobile;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Loads the local tables into the model cache at start-up. ApplicationManager.init reports each
 * table through updateProgress, which shows it on the screen's progress bar when there is one.
 */
public class LoadCacheTask extends AsyncTask<Void, Integer, Void> {

    private static final String TAG = "LoadCacheTask";

    /**
     * A weak reference, so a long load does not keep a closed screen in memory.
     */
    private final WeakReference<AppCompatActivity> activity;

    public LoadCacheTask(AppCompatActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Table index (0-based) of total has been loaded. Callable from any thread.
     */
    public void updateProgress(int index, int total) {
        // Example: index 2 of total 4 gives (3 × 100) / 4 = 75. A total of 0 gives 100, which
        // hides the bar.
        int percent = total > 0 ? Math.min(100, (index + 1) * 100 / total) : 100;
        Log.d(TAG, "loaded table " + (index + 1) + " of " + total);
        // On the main thread the view is changed directly. Other threads hand the value to
        // publishProgress.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showProgress(percent);
        } else {
            publishProgress(percent);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        ApplicationManager.getInstance(this);
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        showProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        ProgressBar bar = findProgressBar();
        if (bar != null) bar.setVisibility(View.GONE);
    }

    private void showProgress(int percent) {
        ProgressBar bar = findProgressBar();
        if (bar == null) return;
        // Any value below 100 shows the bar, and 100 hides it.
        bar.setVisibility(percent < 100 ? View.VISIBLE : View.GONE);
        bar.setIndeterminate(false);
        bar.setMax(100);
        bar.setProgress(percent);
    }

    private ProgressBar findProgressBar() {
        Activity a = activity.get();
        // Returns null when the activity is gone or has no decor view yet, so no lookup is made
        // before the content exists.
        if (a == null || a.getWindow() == null || a.getWindow().peekDecorView() == null) return null;
        return a.findViewById(R.id.progressBar);
    }
}
