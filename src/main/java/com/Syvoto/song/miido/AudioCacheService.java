/*
 * Runs an Android service that owns the current audio cache map and coordinates the services that
 * download files, load and save cache files, and record downloads into other cache files. Requests
 * arrive through onStartCommand or a bound ServiceBinder and reach download, deleteItem, loadCache
 * or saveCache, which start FileDownloader, AudioCacheLoader or AudioCacheSaver. Those services'
 * local broadcasts are picked up by four inner receivers, which update fields such as currentMap,
 * loadingFileName and savingFileName and send the service's own AudioCache broadcasts. Maps are
 * shared through the static caches registry, keyed by file name. A running save holds back any
 * load until the save ends, and a count of active downloads keeps the service in the foreground
 * until it returns to zero, when unsaved changes are saved.
 */
package com.Syvoto.song.miido;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one current AudioCacheMap named by currentFileName. Every outgoing event goes through the
 * LocalBroadcastManager created in onCreate, so it reaches only receivers inside this app's
 * process.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Handles AudioCacheLoader results. A merge-and-delete result is acted on whatever load is
   * running; any other result counts only when its file name equals loadingFileName, so stale or
   * foreign loads are ignored.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.song.miido.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.song.miido.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          // Merge case, traced: current file "a", loaded file "b". The map for "b" receives a's
          // items, becomes currentMap and is registered under "a". The file for "b" is deleted,
          // "b" is marked not found and dropped from the registry, and currentFileName stays "a".
          if (intent.getBooleanExtra("com.example.song.miido.extra.MERGE_AND_DELETE", false)) {
            // Merge the loaded cache into the current one, then drop its file.
            if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
              // If the loader left no map registered under this name, nothing changes and no
              // LOADED broadcast is sent.
              AudioCacheMap map = AudioCacheService.getMap(fileName);
              if (map != null) {
                // Re-pointing both listeners makes status changes and deletions in the new current
                // map reach this service's broadcasts.
                map.deleteListener = mapDeleteListener;
                map.statusListener = mapStatusListener;
                // The identity check keeps a map from being transferred into itself.
                if (map != currentMap && currentMap != null) {
                  map.transferFrom(currentMap);
                }
                currentMap = map;
                AudioCacheService.registerMap(currentFileName, currentMap);

                File file = getFileStreamPath(fileName);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                  // The callback is empty, so the outcome of this delete is not reported to
                  // anyone.
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean result) {
                    }
                  }).execute(filePath);
                }
                // Records the merged file in preferences so that wasNotFound returns true for it
                // from now on.
                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                if (AudioCacheService.caches != null) {
                  AudioCacheService.caches.remove(fileName);
                }
                // Raising lastUsedTime above lastSavedTime makes hasUnsavedChanges true, so the
                // merged map is written by the next saveIfChanged.
                lastUsedTime = System.currentTimeMillis();
                broadcastLoaded(fileName);
              }
            }
          } else if (fileName.equals(loadingFileName)) {
            // On a reload of the current file, items already in the current map are carried into
            // the loaded one rather than lost; another file is switched to as it was saved.
            switchCache(fileName, fileName.equals(currentFileName));
            // Clears a queued load of this same file so that the end of a save does not load it a
            // second time.
            if (fileName.equals(queuedLoadFileName)) {
              queuedLoadFileName = "";
            }
            lastUsedTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            // Reset only after the broadcast, because loadCache refuses a name equal to
            // loadingFileName; from here on the same file can be loaded again.
            loadingFileName = "";
          }
        }
      } else if ("com.example.song.miido.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.song.miido.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("com.example.song.miido.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.example.song.miido.extra.FILENAME");
        // A missing merge source is only recorded. No error is broadcast and loadingFileName is
        // left as it is.
        if (intent.getBooleanExtra("com.example.song.miido.extra.MERGE_AND_DELETE", false)) {
          AudioCacheService.markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if ("com.example.song.miido.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.example.song.miido.extra.FILENAME");
        // Errors from merge-and-delete loads are dropped silently; only the running normal load
        // reports one.
        if (!intent.getBooleanExtra("com.example.song.miido.extra.MERGE_AND_DELETE", false)
                && fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR for savingFileName all end the
   * save the same way: savingFileName is cleared first, then any queued load starts. The order
   * matters, because loadCache would queue the name again while savingFileName is non-empty.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.song.miido.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.song.miido.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          // Only a successful save moves lastSavedTime, so after a cancel or an error
          // hasUnsavedChanges stays true and a later saveIfChanged tries again.
          lastSavedTime = System.currentTimeMillis();
          broadcastSaved(fileName);
          savingFileName = "";
          if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
            loadCache(queuedLoadFileName);
            queuedLoadFileName = "";
          }
        }
      } else if ("com.example.song.miido.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.song.miido.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
            loadCache(queuedLoadFileName);
            queuedLoadFileName = "";
          }
        }
      } else if ("com.example.song.miido.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.example.song.miido.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
            loadCache(queuedLoadFileName);
            queuedLoadFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater results. A DOWNLOADED broadcast is always forwarded for a non-empty
   * key, but the active count drops only if the key is still in pendingDownloads, which keeps one
   * download from being counted off twice.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.song.miido.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.example.song.miido.extra.KEY");
        if (key != null && key.length() > 0) {
          String toPath = intent.getStringExtra("com.example.song.miido.extra.PATH");
          // The caller's autoplay PendingIntent is fired here; if it has been cancelled, the
          // exception is ignored and handling goes on.
          if (intent.getBooleanExtra("com.example.song.miido.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.example.song.miido.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException e) {
              }
            }
          }
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              // The set goes back to null when it empties; isPending treats null as "nothing
              // pending".
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, toPath);
            AudioCacheService.this.activeDownloadCount--;
            // The counter is clamped at zero. Reaching zero ends the busy period: unsaved changes
            // are saved and stopForeground(true) removes the download notification.
            if (AudioCacheService.this.activeDownloadCount <= 0) {
              AudioCacheService.this.activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, toPath);
          }
        }
      } else if ("com.example.song.miido.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.example.song.miido.extra.KEY");
        // CANCELLED and ERROR from the updater broadcast nothing; they only release the pending
        // key and the counter.
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          AudioCacheService.this.activeDownloadCount--;
          if (AudioCacheService.this.activeDownloadCount <= 0) {
            AudioCacheService.this.activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.example.song.miido.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.example.song.miido.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          AudioCacheService.this.activeDownloadCount--;
          if (AudioCacheService.this.activeDownloadCount <= 0) {
            AudioCacheService.this.activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader events. Each event carries the cache file name the download was started
   * for. An event changes currentMap when that name is currentFileName or when currentMap already
   * holds the URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String cacheFileName = intent.getStringExtra("com.example.song.miido.extra.AUDIO_CACHE_FILENAME");
      // A null cache name counts as not current; such events can still apply through the hasItem
      // check.
      boolean currentCache = cacheFileName != null && cacheFileName.equals(currentFileName);
      if ("com.example.song.miido.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.song.miido.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (currentCache || currentMap.hasItem(fromUri)) {
            String toPath = intent.getStringExtra("com.example.song.miido.extra.TO_PATH");
            currentMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
            // download already adds the key; adding it again here has no effect because
            // pendingDownloads is a set, and it covers downloads that were started elsewhere.
            trackPending(fromUri);
            broadcastDownloading(fromUri, toPath);
          }
        }
      }
      if ("com.example.song.miido.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.song.miido.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (currentCache || currentMap.hasItem(fromUri)) {
            String toPath = intent.getStringExtra("com.example.song.miido.extra.TO_PATH");
            currentMap.setItemFlag(fromUri, true);
            currentMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
            // Computed before the key is removed below, because after removal isPending would be
            // false and the counter would never drop.
            boolean decActive = currentCache || isPending(fromUri);
            if (intent.getBooleanExtra("com.example.song.miido.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent =
                      intent.getParcelableExtra("com.example.song.miido.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Unlike the CANCELLED and ERROR branches, the key is removed here even when decActive
            // is false.
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);
            if (decActive) {
              AudioCacheService.this.activeDownloadCount--;
              if (AudioCacheService.this.activeDownloadCount <= 0) {
                AudioCacheService.this.activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // This runs even when currentMap lacks the URI, so the other cache file still learns
          // about the download. The updater gets every original extra plus the cache name, KEY and
          // PATH.
          if (!currentCache) {
            // The download belongs to another cache file: let the updater record it there.
            String toPath = intent.getStringExtra("com.example.song.miido.extra.TO_PATH");
            if (cacheFileName != null && cacheFileName.length() > 0 &&
                    toPath != null && toPath.length() > 0) {
              Intent updateIntent = new Intent("com.example.song.miido.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                      getApplicationContext(), AudioCacheUpdater.class);
              updateIntent.putExtras(intent.getExtras());
              updateIntent.putExtra("com.example.song.miido.extra.AUDIO_CACHE_FILENAME", cacheFileName);
              updateIntent.putExtra("com.example.song.miido.extra.KEY", fromUri);
              updateIntent.putExtra("com.example.song.miido.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      } else if ("com.example.song.miido.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.song.miido.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (currentCache || currentMap.hasItem(fromUri)) {
            // Missing extras default to 0. Both values are cast to int for the progress bar.
            long progress = intent.getLongExtra("com.example.song.miido.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.example.song.miido.extra.TOTAL_BYTES", 0L);
            String filePath = intent.getStringExtra("com.example.song.miido.extra.TO_PATH");
            String fileName = "";
            // Keeps only the last path segment for the notification. "/music/a/song.mp3" gives
            // "song.mp3". A backslash is used only when there is no '/', so "C:\x\b.mp3" gives
            // "b.mp3". A null path gives "" and a path with neither separator is shown whole.
            if (filePath != null) {
              int offset = filePath.lastIndexOf('/');
              if (offset < 0) {
                offset = filePath.lastIndexOf('\\');
              }
              if (offset >= 0) {
                fileName = filePath.substring(offset + 1);
              } else {
                fileName = filePath;
              }
            }
            NotificationCompat.Builder builder = getNotificationBuilder();
            Notification notification = builder
                    .setContentText(fileName)
                    .setProgress((int) total, (int) progress, false)
                    .build();
            // Uses the same id as startForeground in download, so the foreground notification is
            // updated instead of a new one being added.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.example.song.miido.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.song.miido.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (currentCache || currentMap.hasItem(fromUri)) {
            currentMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
            // The key and the counter are released only for downloads this service is tracking.
            // The item status is set to CANCELLED either way.
            boolean decActive = currentCache || isPending(fromUri);
            if (decActive) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              AudioCacheService.this.activeDownloadCount--;
              if (AudioCacheService.this.activeDownloadCount <= 0) {
                AudioCacheService.this.activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.example.song.miido.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.song.miido.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (currentCache || currentMap.hasItem(fromUri)) {
            currentMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
            String message = intent.getStringExtra("com.example.song.miido.extra.ERROR_MESSAGE");
            // The downloader's message is passed on when present. Otherwise the generic error
            // broadcast is sent, with an empty FILE extra.
            if (message != null && message.length() > 0) {
              broadcastError(message);
            } else {
              broadcastError();
            }
            boolean decActive = currentCache || isPending(fromUri);
            if (decActive) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              AudioCacheService.this.activeDownloadCount--;
              if (AudioCacheService.this.activeDownloadCount <= 0) {
                AudioCacheService.this.activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Created lazily and reused, so settings made by one call, such as content text or progress,
   * remain until the next call changes them.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * Static, so the registry outlives any single service instance and is shared with every caller
   * of getMap and registerMap. It stays null until the first registration.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * Number of downloads this service has started and not yet seen end. It goes up only in download
   * and is clamped at zero by the receivers.
   */
  private int activeDownloadCount;
  /**
   * hasUnsavedChanges compares lastUsedTime with lastSavedTime; any status change, load or merge
   * moves lastUsedTime.
   */
  private long lastSavedTime;
  private long lastUsedTime;

  /**
   * An empty name means no cache file is current. saveIfChanged then saves nothing, because
   * startSaver rejects empty names.
   */
  String currentFileName = "";

  /**
   * Name of the save in progress, or "" when none is running. Results for any other name are
   * ignored.
   */
  private String savingFileName;
  private String loadingFileName;
  /**
   * Holds the most recent load asked for during a save; a later request replaces an earlier one.
   */
  private String queuedLoadFileName = "";

  /**
   * Keys whose download is in flight. It is null rather than empty when nothing is pending.
   */
  private Set<String> pendingDownloads;

  private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
  private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheService.FileDownloaderReceiver downloaderReceiver;

  LocalBroadcastManager localBroadcaster;

  /**
   * Turns a map's file deletion into a DELETED broadcast, or into an ERROR broadcast that names
   * the key and the path.
   */
  private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onFileDeleted(String key, String path, boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Only the delete listener is set here; onCreate adds the status listener before any request can
   * use the map.
   */
  AudioCacheMap currentMap = new AudioCacheMap(mapDeleteListener);

  private StatusListener externalStatusListener;

  /**
   * Every status change counts as use, which marks the cache as changed. The change is broadcast
   * first and then passed to externalStatusListener if one is set.
   */
  private StatusListener mapStatusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.Status status) {
      lastUsedTime = System.currentTimeMillis();
      broadcastStatusChanged(key, status);
      if (externalStatusListener != null) {
        externalStatusListener.onStatusChanged(key, status);
      }
    }
  };

  /**
   * A null map removes the entry, and a null or empty name is ignored. The registry is created on
   * first use as a ConcurrentHashMap, so it tolerates access from several threads.
   */
  public static void registerMap(String fileName, AudioCacheMap map) {
    if (fileName != null && fileName.length() > 0) {
      if (caches == null) {
        caches = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (map != null) {
        caches.put(fileName, map);
      } else {
        caches.remove(fileName);
      }
    }
  }

  /**
   * filename must not be null, since length() is called on it. An empty name returns false without
   * reading preferences.
   */
  static boolean wasNotFound(Context context, String filename) {
    boolean result = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      result = prefs.getBoolean("notfound_" + filename, false);
    }
    return result;
  }

  /**
   * Each broadcast helper builds a fresh Intent with CATEGORY_DEFAULT, which the app's local
   * IntentFilters need in order to match, and sends it only within the process.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.example.song.miido.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.song.miido.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  final void broadcastDeleted(String from, String to) {
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.example.song.miido.AudioCache.broadcast.DELETED");
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra("com.example.song.miido.extra.FROM_URI", from);
    statusIntent.putExtra("com.example.song.miido.extra.TO_PATH", to);
    localBroadcaster.sendBroadcast(statusIntent);
  }

  final void broadcastDownloaded(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.example.song.miido.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.song.miido.extra.FROM_URI", from);
    intent.putExtra("com.example.song.miido.extra.TO_PATH", to);
    localBroadcaster.sendBroadcast(intent);
  }

  private void broadcastDownloading(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.example.song.miido.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.song.miido.extra.FROM_URI", from);
    intent.putExtra("com.example.song.miido.extra.TO_PATH", to);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Three error variants exist: this one carries a message only, broadcastErrorFor also names the
   * key in FILE, and the no-argument broadcastError sends an empty FILE and no message.
   */
  private void broadcastError(String message) {
    Intent intent = new Intent();
    intent.setAction("com.example.song.miido.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.song.miido.extra.ERROR_MESSAGE", message);
    localBroadcaster.sendBroadcast(intent);
  }

  final void broadcastErrorFor(String key, String message) {
    Intent intent = new Intent();
    intent.setAction("com.example.song.miido.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.song.miido.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.example.song.miido.extra.FILE", key);
    localBroadcaster.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.example.song.miido.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.song.miido.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.example.song.miido.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.song.miido.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * The status is sent as its enum name string, so receivers must compare names rather than
   * objects.
   */
  private void broadcastStatusChanged(String fileName, CacheItem.Status status) {
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.example.song.miido.AudioCache.broadcast.STATUS_CHANGE");
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra("com.example.song.miido.extra.STATUS", status.name());
    statusIntent.putExtra("com.example.song.miido.extra.FILE", fileName);
    localBroadcaster.sendBroadcast(statusIntent);
  }

  /**
   * Requires network policy approval and a cached key. Once those checks pass it returns true
   * whatever happens afterwards. The deletion outcome arrives later as a DELETED or ERROR
   * broadcast.
   */
  public final boolean deleteItem(String key) {
    boolean result = false;
    if (currentMap != null && key != null && key.length() > 0 &&
            NetworkPolicy.isAllowed() && currentMap.isCached(key)) {
      String filePath = currentMap.getFilePath(key);
      if (filePath != null && filePath.length() > 0) {
        File file = new File(filePath);
        if (file.exists()) {
          // The delete runs as an asynchronous task. The item's flag and status change only in the
          // callback, and only if the delete succeeded.
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean ok) {
              if (ok) {
                currentMap.setItemFlag(key, false);
                currentMap.setItemStatus(key, CacheItem.Status.READY);
                broadcastDeleted(key, filePath);
              } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
              }
            }
          }).execute(filePath);
          result = true;
        } else {
          // A file already gone needs no task: the item is reset to not cached and READY at once,
          // and no broadcast is sent.
          currentMap.setItemFlag(key, false);
          currentMap.setItemStatus(key, CacheItem.Status.READY);
          result = true;
        }
      }
      result = true;
    }
    return result;
  }

  /**
   * Returns true when the key is already pending, already cached on disk, or a download has been
   * started. It returns false for a null or empty key, a missing map, or a network policy refusal.
   */
  public final boolean download(String from, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
    boolean result = false;
    if (isPending(from)) {
      result = true;
    } else {
      if (currentMap != null && from != null && from.length() > 0) {
        // force skips this check. A cached entry whose file no longer exists also falls through to
        // a new download.
        if (!force && currentMap.isCached(from)) {
          String toPath = currentMap.getFilePath(from);
          File outFile = new File(toPath);
          if (outFile.exists()) {
            currentMap.setItemStatus(from, CacheItem.Status.READY);
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.example.song.miido.AudioCache.broadcast.ALREADY_IN_CACHE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.example.song.miido.extra.FROM_URI", from);
            statusIntent.putExtra("com.example.song.miido.extra.TO_PATH", toPath);
            localBroadcaster.sendBroadcast(statusIntent);
            result = true;
          }
        }
        if (!result && NetworkPolicy.isAllowed()) {
          NotificationCompat.Builder builder = getNotificationBuilder();
          Notification notification = builder.setContentText("").build();
          // Only a download that starts is counted and puts the service in the foreground: a
          // request that ends up as "already in cache" or blocked by network policy leaves no
          // download for the count to end.
          activeDownloadCount++;
          startForeground(R.id.audio_download_notification, notification);
          currentMap.setItemStatus(from, CacheItem.Status.QUEUED);
          // The target directory must exist before the downloader writes into it.
          File dir = new File(currentMap.getDirectory());
          dir.mkdirs();
          // The new path is stored on the item first, then read back for TO_PATH, so the intent
          // carries the path the map actually holds.
          String outPath = currentMap.createFilePath(from);
          currentMap.setItemPath(from, outPath);
          Intent msgIntent = new Intent(this, FileDownloader.class);
          msgIntent.putExtra("com.example.song.miido.extra.FROM_URI", from);
          msgIntent.putExtra("com.example.song.miido.extra.TO_PATH", currentMap.getFilePath(from));
          msgIntent.putExtra("com.example.song.miido.extra.ACCEPT_HEADER", "audio/*");
          msgIntent.putExtra("com.example.song.miido.extra.AUTOPLAY", autoplay);
          // The cache name lets FileDownloaderReceiver tell later whether the result still belongs
          // to the current cache or must go to the updater.
          msgIntent.putExtra("com.example.song.miido.extra.AUDIO_CACHE_FILENAME", currentFileName);
          msgIntent.putExtra("com.example.song.miido.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplayIntent != null) {
            msgIntent.putExtra("com.example.song.miido.extra.AUTOPLAY_INTENT", autoplayIntent);
          }
          msgIntent.putExtra("com.example.song.miido.extra.OVERWRITE", false);
          ArrayList<String> types = new ArrayList<String>();
          types.add("text/html");
          msgIntent.putStringArrayListExtra("com.example.song.miido.extra.UNACCEPTABLE_MIME_TYPES", types);
          startService(msgIntent);
          // The key becomes pending only after the downloader has been started. The count itself
          // was incremented above.
          trackPending(from);
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * These accessors fall back to false, "", an empty item or no action when currentMap is null,
   * which is its state after onDestroy.
   */
  public final boolean isCached(String key) {
    boolean result = false;
    if (currentMap != null) {
      result = currentMap.isCached(key);
    }
    return result;
  }

  public final String getFilePath(String key) {
    String result = "";
    if (currentMap != null) {
      result = currentMap.getFilePath(key);
    }
    return result;
  }

  public final boolean downloadItem(String key) {
    return download(key, false, false, null);
  }

  public final boolean hasItem(String key) {
    boolean result = false;
    if (currentMap != null) {
      result = currentMap.hasItem(key);
    }
    return result;
  }

  public final CacheItem getItem(String key) {
    CacheItem result;
    if (currentMap != null) {
      result = currentMap.getItem(key);
    } else {
      result = CacheItem.empty();
    }
    return result;
  }

  public final void setItemFlag(String key, boolean flag) {
    if (currentMap != null) {
      currentMap.setItemFlag(key, flag);
    }
  }

  public final void setItemStatus(String key, CacheItem.Status status) {
    if (currentMap != null) {
      currentMap.setItemStatus(key, status);
    }
  }

  /**
   * Passes progress to the current map; nothing happens if the map is gone.
   */
  public final void setProgress2(String key, int progress) {
    if (currentMap != null) {
      currentMap.setProgress(key, progress);
    }
  }

  /**
   * Saves only when hasUnsavedChanges is true. startSaver also ignores an empty current file name.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      long now = System.currentTimeMillis();
      startSaver(currentFileName, currentMap);
    }
  }

  /**
   * Only one save per file name runs at a time: a request for the name already being saved is
   * ignored. Asking for a different name replaces savingFileName, so results of the earlier save
   * no longer match. The map is registered before the saver service starts.
   */
  private void startSaver(String fileName, AudioCacheMap map) {
    if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerMap(fileName, map);
      intent.putExtra("com.example.song.miido.extra.FILENAME", fileName);
      savingFileName = fileName;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Returns null for a null or empty name, before any map has been registered, or for an unknown
   * name.
   */
  public static AudioCacheMap getMap(String fileName) {
    AudioCacheMap result = null;
    if (fileName != null && fileName.length() > 0 && caches != null) {
      result = caches.get(fileName);
    }
    return result;
  }

  /**
   * Writes "notfound_" plus the file name into this service's private preferences. apply() stores
   * the value in memory at once and writes to disk asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences.Editor edit = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE).edit();
      edit.putBoolean("notfound_" + filename, true);
      edit.apply();
    }
  }

  /**
   * Example: lastUsedTime 1000 and lastSavedTime 900 give true; after a save sets lastSavedTime to
   * 1200, the result is false until the next use.
   */
  private boolean hasUnsavedChanges() {
    return lastUsedTime > lastSavedTime;
  }

  /**
   * Uses channel id "audio_cache", the channel onCreate creates on Android O and later. The
   * notification is ongoing, low-key and alerts only once.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder wrapping this service.
    return new ServiceBinder<>(this);
  }

  /**
   * Sets up the broadcaster, the notification channel and the current map. Each receiver is
   * registered once, guarded by its null check, and the save and load markers are reset to "".
   */
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcaster = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String name = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // A missing map or the shared emptyMap is replaced, so status changes never go to the shared
    // empty instance.
    if (currentMap == null || currentMap == AudioCacheMap.emptyMap) {
      currentMap = new AudioCacheMap(mapDeleteListener);
    }
    currentMap.statusListener = mapStatusListener;
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.example.song.miido.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.example.song.miido.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.example.song.miido.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.example.song.miido.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.example.song.miido.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
      localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
    }
    if (saverReceiver == null) {
      IntentFilter intentFilter2 = new IntentFilter("com.example.song.miido.AudioCacheSaver.broadcast.SAVED");
      intentFilter2.addAction("com.example.song.miido.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter2.addAction("com.example.song.miido.AudioCacheSaver.broadcast.ERROR");
      intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
      localBroadcaster.registerReceiver(saverReceiver, intentFilter2);
      savingFileName = "";
    }
    if (loaderReceiver == null) {
      IntentFilter intentFilter3 = new IntentFilter("com.example.song.miido.AudioCacheLoader.broadcast.LOADED");
      intentFilter3.addAction("com.example.song.miido.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter3.addAction("com.example.song.miido.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter3.addAction("com.example.song.miido.AudioCacheLoader.broadcast.ERROR");
      intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
      localBroadcaster.registerReceiver(loaderReceiver, intentFilter3);
      loadingFileName = "";
    }
    if (updaterReceiver == null) {
      IntentFilter intentFilter4 = new IntentFilter("com.example.song.miido.AudioCacheUpdater.broadcast.SAVED");
      intentFilter4.addAction("com.example.song.miido.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter4.addAction("com.example.song.miido.AudioCacheUpdater.broadcast.ERROR");
      intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
      localBroadcaster.registerReceiver(updaterReceiver, intentFilter4);
    }
  }

  /**
   * Receivers are unregistered first so that no callback runs during teardown. The final save runs
   * while currentMap is still set, and the listeners are then detached because the map can stay
   * reachable through the static registry after the service is gone.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (currentMap != null) {
      currentMap.statusListener = null;
      currentMap.deleteListener = null;
    }
    currentMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // START only starts the service and SET_ITEM has no effect; unknown actions are ignored.
    // START_NOT_STICKY means the system does not restart the service after killing it.
    if (!action.equals("com.example.song.miido.AudioCache.action.START")) {
      if (action.equals("com.example.song.miido.AudioCache.action.SAVE_CACHE")) {
        String fileName = intent.getStringExtra("com.example.song.miido.extra.FILENAME");
        // A missing or empty file name falls back to the current cache file.
        if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
        // With ONLY_IF_CHANGED the save happens only when something changed since the last
        // successful save.
        if (intent.getBooleanExtra("com.example.song.miido.extra.ONLY_IF_CHANGED", false)) {
          if (hasUnsavedChanges()) {
            saveCache(fileName);
          }
        } else {
          saveCache(fileName);
        }
      } else if (action.equals("com.example.song.miido.AudioCache.action.LOAD_CACHE")) {
        String fileName = intent.getStringExtra("com.example.song.miido.extra.FILENAME");
        if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
        loadCache(fileName);
      } else if (action.equals("com.example.song.miido.AudioCache.action.SET_ITEM")) {
      } else if (action.equals("com.example.song.miido.AudioCache.action.DOWNLOAD")) {
        String from = intent.getStringExtra("com.example.song.miido.extra.FROM_URI");
        boolean force = intent.getBooleanExtra("com.example.song.miido.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra("com.example.song.miido.extra.AUTOPLAY", false);
        PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.example.song.miido.extra.AUTOPLAY_INTENT");
        download(from, force, autoplay, autoplayIntent);
      } else if (action.equals("com.example.song.miido.AudioCache.action.DELETE")) {
        deleteItem(intent.getStringExtra("com.example.song.miido.extra.FROM_URI"));
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, not onBind, when a client binds again.
    return true;
  }

  /**
   * The set is created on demand and add ignores duplicates, so tracking the same key twice has no
   * effect.
   */
  private void trackPending(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  final boolean isPending(String key) {
    return pendingDownloads != null && key != null && pendingDownloads.contains(key);
  }

  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.example.song.miido.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.song.miido.extra.FILE", "");
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Always saves the current map, whatever file name is given.
   */
  final void saveCache(String filename) {
    startSaver(filename, currentMap);
  }

  /**
   * A request for the file already loading is ignored. While a save runs, the name is only queued
   * and started by AudioCacheSaverReceiver once the save ends.
   */
  final void loadCache(String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
      // A load asked for while a save runs waits until the save has ended.
      if (savingFileName != null && savingFileName.length() > 0) {
        queuedLoadFileName = fileName;
        return;
      }
      Intent msgIntent = new Intent(this, AudioCacheLoader.class);
      msgIntent.putExtra("com.example.song.miido.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(msgIntent);
      // A queued request that is now running is cleared so that it does not start again.
      if (fileName.equals(queuedLoadFileName)) {
        queuedLoadFileName = "";
      }
    }
  }

  /**
   * Makes fileName the current cache. A registered map is reused and rewired to this service's
   * listeners. An unknown name gets a fresh empty map that is registered, and a load is requested;
   * loadCache returns at once if fileName is already the running load, as it is when this is
   * reached from the LOADED handler.
   */
  final void switchCache(String fileName, boolean keepCache) {
    AudioCacheMap map = getMap(fileName);
    if (map == null) {
      map = new AudioCacheMap(mapDeleteListener);
      currentMap = map;
      map.statusListener = mapStatusListener;
      registerMap(fileName, map);
      loadCache(fileName);
    } else {
      map.deleteListener = mapDeleteListener;
      map.statusListener = mapStatusListener;
      // With keepCache, items of the outgoing map are carried into the new one. A map is never
      // merged into itself.
      if (keepCache && currentMap != null && map != currentMap) {
        map.transferFrom(currentMap);
      }
      currentMap = map;
    }
    currentFileName = fileName;
  }
}
