package com.Syvoto.song.miido;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the tests and the start: each service that the app starts is created
 * once and handed its intents, and the main looper runs until what is awaited has happened.
 */
final class AppRunner {
  /**
   * One controller per service class name, so every intent for a service reaches the same
   * instance.
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Each intent handed to startCommand gets the next start id.
   */
  private int startId;
  /** Every local broadcast, in the order sent. */
  final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

  /** Listens to the local broadcasts of the given actions. */
  AppRunner(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /** The one instance of the service, created when it is first needed. */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type) {
    return (T) controller(type.getName()).get();
  }

  private ServiceController<? extends Service> controller(String className) {
    // Created on first use; later calls reuse that controller and its service.
    return services.computeIfAbsent(className, name -> {
      try {
        return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    });
  }

  /** Hands each intent started so far to its service, then runs what the main looper holds. */
  void step() {
    Intent intent;
    // Drains every pending startService intent first, so the looper then runs the work they
    // queued.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }
    // Runs only what is due now. Work on background threads needs later steps to be seen.
    shadowOf(Looper.getMainLooper()).idle();
  }

  void runUntil(String what, BooleanSupplier done) {
    // Ten seconds in all, with a 5 ms sleep per pass so background tasks can finish.
    long deadline = System.currentTimeMillis() + 10000;
    // One step always runs, even when done already holds.
    step();
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      step();
    }
  }

  /** The first broadcast of the action, awaited. */
  Intent await(String action) {
    runUntil(action, () -> find(action) != null);
    // Returns the first matching broadcast, not the latest. Clear broadcasts before awaiting the
    // same action again.
    return find(action);
  }

  Intent find(String action) {
    for (Intent intent : broadcasts) {
      if (action.equals(intent.getAction())) {
        return intent;
      }
    }
    return null;
  }
}
