package com.alvifen.sihr;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them were
 * deleted. A cancelled task reports nothing.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told whether the files were deleted. */
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /** True when every path was given and its file deleted; a missing file is not deleted. */
    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths == null || paths.length == 0) {
            return Boolean.FALSE;
        }
        boolean deleted = true;
        for (String path : paths) {
            if (path == null || path.length() == 0 || !new File(path).delete()) {
                deleted = false;
            }
        }
        return Boolean.valueOf(deleted);
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted != null && deleted.booleanValue());
        }
    }
}
