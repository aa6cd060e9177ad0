package com.melrolio.HCSBBibleFreeApp;


import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are gone.
 * Used as new FileDeleteTask(callback).execute(path).
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        /**
         * successful is true when no file given is left on disk.
         */
        void onResult(boolean successful);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                successful = false;
            }
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onResult(successful);
    }
}
