package com.Syvoto.song.miido;

import android.os.Binder;

/**
 * The binder a local service hands to its bound clients: it gives them the service itself.
 */
public final class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  /**
   * Bound clients reach the service by casting the IBinder from onBind to this type.
   */
  public T getService() {
    return service;
  }
}
