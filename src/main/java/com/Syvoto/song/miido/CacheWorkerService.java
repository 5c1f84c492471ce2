package com.Syvoto.song.miido;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache: it handles its intents one at a time and reports each result as a
 * local broadcast.
 */
abstract class CacheWorkerService extends IntentService {
  /** Set once the service is stopped: the work in hand then ends as CANCELLED. */
  volatile boolean stopped;

  CacheWorkerService(String name) {
    super(name);
  }

  @Override
  public void onDestroy() {
    // Set before super.onDestroy. The worker thread may still be inside onHandleIntent and sees
    // this through the volatile field.
    stopped = true;
    super.onDestroy();
  }

  /** Sends the result, in the default category, to the receivers of this process. */
  final void broadcast(Intent result) {
    // Receivers' filters must list the default category too, or these broadcasts do not match.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
