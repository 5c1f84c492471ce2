/*
 * Stand-in for the support library's LocalBroadcastManager (no registry here serves a version with
 * the members this app calls). Written from its callers: intents go to the receivers of this
 * process whose IntentFilter matches, always later and on the main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
  private static LocalBroadcastManager instance;

  private final Context context;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<Registration> registrations = new ArrayList<>();

  private static final class Registration {
    final BroadcastReceiver receiver;
    final IntentFilter filter;

    Registration(BroadcastReceiver receiver, IntentFilter filter) {
      this.receiver = receiver;
      this.filter = filter;
    }
  }

  private LocalBroadcastManager(Context context) {
    this.context = context;
  }

  /** One for each application. */
  public static synchronized LocalBroadcastManager getInstance(Context context) {
    // The support class keeps its first instance for the whole process, but here a new application
    // context gets a fresh one, dropping earlier receivers.
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new LocalBroadcastManager(context.getApplicationContext());
    }
    return instance;
  }

  public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    registrations.add(new Registration(receiver, filter));
  }

  public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
    registrations.removeIf(registration -> registration.receiver == receiver);
  }

  /** Returns whether any receiver matched; those are called on the main thread. */
  public synchronized boolean sendBroadcast(Intent intent) {
    String type = intent.resolveTypeIfNeeded(context.getContentResolver());
    boolean matched = false;
    for (Registration registration : registrations) {
      if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
          intent.getCategories(), "LocalBroadcastManager") >= 0) {
        matched = true;
        mainHandler.post(() -> deliver(registration, intent));
      }
    }
    return matched;
  }

  private void deliver(Registration registration, Intent intent) {
    synchronized (this) {
      // a receiver unregistered meanwhile gets nothing more
      if (!registrations.contains(registration)) {
        return;
      }
    }
    registration.receiver.onReceive(context, intent);
  }
}
