package com.Syvoto.song.miido;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback, on the main thread, whether it went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  interface DeleteCallback {
    void onDeleteResult(boolean result);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used. File.delete returns false for a missing file or a non-empty
    // folder.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    // Runs on the main thread, and not at all if the task was cancelled.
    callback.onDeleteResult(result);
  }
}
