/*
 * Captures 16 kHz mono microphone audio on one daemon thread and plays queued mono audio as stereo
 * on another. The game exchanges 20 ms frames with these threads through two bounded queues under
 * one shared lock. Public calls change flags under stateLock, bump generation counters, clear
 * queues and then wake the workers. Each worker compares the generation of its open device with
 * the current one on every pass, then rebuilds or drops the device. The playback thread also
 * drives CommunicationMode, which takes the system communication mode, picks an output route and
 * moves the volume keys, and undoes all three when playback ends.
 */
package com.cysavia.main.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.SystemClock;

import java.util.Arrays;

/** 16 kHz mono microphone capture and voice playback for the game, with communication-mode
 * audio routing.
 *
 * <p>The worker threads drop their audio devices whenever the matching generation counter
 * changes. */
final class VoiceAudio {
  static final int PERMISSION_REQUEST = 1307;
  private static final int SAMPLE_RATE = 16000;
  /**
   * 16000 / 50 = 320 samples, which is 20 ms at 16 kHz. Every readCapture and writePlayback call
   * is capped at this size, and each queue holds six frames (1920 samples).
   */
  private static final int FRAME_SAMPLES = SAMPLE_RATE / 50;

  /**
   * All state is guarded by the CommunicationMode.class monitor. The static owner field lets only
   * one instance hold communication mode at a time, and that instance keeps the earlier
   * speakerphone and volume-stream settings so it can put them back.
   */
  private static final class CommunicationMode {
    /**
     * The instance that switched the mode to MODE_IN_COMMUNICATION, or null when none did; read
     * and written only under the class lock.
     */
    private static CommunicationMode owner;

    private final MainActivity activity;
    private final AudioManager manager;
    private int previousVolumeStream;
    private boolean previousSpeakerphone;
    private boolean requestedSpeakerphone;
    private boolean legacyRouteOwned;
    private boolean volumeWanted;
    private boolean volumeOwned;
    private int volumeGeneration;
    /**
     * Set when the mode could not be taken or was lost to another party. It blocks new attempts
     * until setActive(false) resets it.
     */
    private boolean failed;
    /**
     * Id of the device this instance set through setCommunicationDevice on API 31+, or -1 when it
     * set none; clearRoute acts only when this is not -1.
     */
    private int selectedDeviceId = -1;
    /**
     * elapsedRealtime deadline that limits route rechecks to one every 500 ms while this instance
     * owns the mode.
     */
    private long nextRouteCheck;

    CommunicationMode(MainActivity activity) {
      this.activity = activity;
      AudioManager audioManager = null;
      try {
        // If the lookup fails, manager stays null and setActive returns at once on every call.
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      } catch (RuntimeException ignored) {
      }
      manager = audioManager;
    }

    /**
     * Returns true for sink devices of the listed types, which covers the named headphone,
     * Bluetooth, USB and line outputs plus the listed numeric type codes. Null and input-only
     * devices return false.
     */
    private static boolean externalOutput(AudioDeviceInfo device) {
      if (device == null || !device.isSink()) return false;
      int type = device.getType();
      return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
          || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
          || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
          || type == AudioDeviceInfo.TYPE_USB_DEVICE
          || type == AudioDeviceInfo.TYPE_USB_HEADSET
          || type == AudioDeviceInfo.TYPE_LINE_ANALOG
          || type == AudioDeviceInfo.TYPE_LINE_DIGITAL
          || type == AudioDeviceInfo.TYPE_AUX_LINE
          || type == 7
          || type == 9
          || type == 10
          || type == 12
          || type == 13
          || type == 23
          || type == 26
          || type == 27
          || type == 29
          || type == 30
          || type == 31;
    }

    private boolean hasExternalOutput() {
      for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        if (externalOutput(device)) return true;
      }
      return false;
    }

    /**
     * Stores the wish and bumps volumeGeneration, then applies it on the UI thread. The lambda
     * returns early if a newer call has bumped the generation, so only the latest request takes
     * effect. Callers already hold the class lock, so the lambda runs only after they release it.
     * The prior stream is saved once, on first ownership. It is restored only if the stream is
     * still the voice-call stream.
     */
    private void setVolumeKeys(boolean wanted) {
      if (volumeWanted == wanted) return;
      volumeWanted = wanted;
      final int generation = ++volumeGeneration;
      activity.runOnUiThread(
          () -> {
            synchronized (CommunicationMode.class) {
              if (generation != volumeGeneration) return;
              try {
                if (volumeWanted) {
                  if (!volumeOwned) {
                    previousVolumeStream = activity.getVolumeControlStream();
                  }
                  activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                  volumeOwned = true;
                } else if (volumeOwned) {
                  if (activity.getVolumeControlStream() == AudioManager.STREAM_VOICE_CALL) {
                    activity.setVolumeControlStream(previousVolumeStream);
                  }
                  volumeOwned = false;
                }
              } catch (RuntimeException ignored) {
              }
            }
          });
    }

    /**
     * On API 31+ this clears the communication device only if this instance set one. Below 31 it
     * restores the saved speakerphone state only when callAllowed is true and the speakerphone
     * still matches this instance's request, so a change made elsewhere is kept; either way,
     * ownership is dropped.
     */
    private void clearRoute(boolean callAllowed) {
      if (Build.VERSION.SDK_INT >= 31) {
        if (selectedDeviceId != -1) {
          try {
            manager.clearCommunicationDevice();
          } catch (RuntimeException ignored) {
          }
          selectedDeviceId = -1;
        }
      } else if (legacyRouteOwned) {
        try {
          if (callAllowed && manager.isSpeakerphoneOn() == requestedSpeakerphone) {
            manager.setSpeakerphoneOn(previousSpeakerphone);
          }
        } catch (RuntimeException ignored) {
        }
        legacyRouteOwned = false;
      }
    }

    /**
     * Picks an external communication device, keeping the current one when several qualify, or
     * else the built-in speaker. Example: with a wired headset and the speaker available and the
     * route on the speaker, the headset is set. If an external output exists but is not offered
     * for communication, the route is cleared so the system default applies. Below API 31,
     * speakerphone is wanted only when no external output exists.
     */
    private void refreshRoute() {
      if (Build.VERSION.SDK_INT >= 31) {
        AudioDeviceInfo current = manager.getCommunicationDevice();
        AudioDeviceInfo externalDevice = null;
        AudioDeviceInfo builtInSpeaker = null;
        for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
          if (externalOutput(device)) {
            if (externalDevice == null
                || (current != null && current.getId() == device.getId())) {
              externalDevice = device;
            }
          } else if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            builtInSpeaker = device;
          }
        }
        if (externalDevice == null && hasExternalOutput()) {
          clearRoute(true);
          return;
        }
        AudioDeviceInfo selected = externalDevice != null ? externalDevice : builtInSpeaker;
        if (selected == null) {
          clearRoute(true);
          return;
        }
        // Skips the set when the chosen device is already the one set here. It also skips it when
        // nothing was set here and the system already routes there; that route stays unowned, so
        // clearRoute will not clear it.
        if (selectedDeviceId != selected.getId()
            && (selectedDeviceId != -1 || current == null || current.getId() != selected.getId())) {
          boolean applied = false;
          try {
            applied = manager.setCommunicationDevice(selected);
          } catch (RuntimeException ignored) {
          }
          // When the set fails for an external device, any earlier route set here is cleared; a
          // failed speaker set leaves the old route in place.
          if (applied) selectedDeviceId = selected.getId();
          else if (externalDevice != null) clearRoute(true);
        }
      } else {
        boolean wanted = !hasExternalOutput();
        boolean current = manager.isSpeakerphoneOn();
        if (current != wanted) {
          // The user's speakerphone state is saved only on the first change, so repeated toggles
          // still restore the original value.
          if (!legacyRouteOwned) previousSpeakerphone = current;
          manager.setSpeakerphoneOn(wanted);
          requestedSpeakerphone = wanted;
          legacyRouteOwned = true;
        }
      }
    }

    /**
     * Called on every playback-loop pass. While owning, it rechecks at most every 500 ms; if the
     * mode was changed elsewhere, it drops ownership and sets failed without touching the mode.
     * When not owning, it takes the mode only from MODE_NORMAL, so an active call is never
     * overridden. Deactivation resets failed and releases the volume keys. An owner also clears
     * its route and returns to MODE_NORMAL, but only if the mode is still in communication.
     */
    void setActive(boolean active) {
      synchronized (CommunicationMode.class) {
        if (manager == null) return;
        if (active) {
          if (owner == this) {
            long now = SystemClock.elapsedRealtime();
            if (now < nextRouteCheck) return;
            nextRouteCheck = now + 500L;
            try {
              if (manager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                // The mode now belongs to someone else, so on the legacy path the route is only
                // disowned and the speakerphone is left as it is.
                clearRoute(false);
                setVolumeKeys(false);
                owner = null;
                failed = true;
                return;
              }
              refreshRoute();
            } catch (RuntimeException ignored) {
            }
            return;
          }
          if (owner != null || failed) return;
          try {
            if (manager.getMode() != AudioManager.MODE_NORMAL) {
              failed = true;
              return;
            }
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            owner = this;
            nextRouteCheck = SystemClock.elapsedRealtime() + 500L;
            setVolumeKeys(true);
          } catch (RuntimeException ignored) {
            failed = true;
            return;
          }
          try {
            refreshRoute();
          } catch (RuntimeException ignored) {
          }
          return;
        }
        failed = false;
        setVolumeKeys(false);
        if (owner != this) return;
        boolean callAllowed = false;
        try {
          callAllowed = manager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
        } catch (RuntimeException ignored) {
        }
        clearRoute(callAllowed);
        if (callAllowed) {
          try {
            manager.setMode(AudioManager.MODE_NORMAL);
          } catch (RuntimeException ignored) {
          }
        }
        owner = null;
      }
    }
  }

  private final MainActivity activity;
  private final CommunicationMode communicationMode;
  /**
   * stateLock guards the flags and queue contents together, so a queue read or offer never runs
   * halfway through a state change. Workers sleep on wake between passes.
   */
  private final Object stateLock = new Object();
  private final Object wake = new Object();
  private final VoicePcmQueue captureQueue = new VoicePcmQueue(FRAME_SAMPLES * 6);
  private final VoicePcmQueue playbackQueue = new VoicePcmQueue(FRAME_SAMPLES * 6);

  private volatile boolean foreground;
  /**
   * Bumped on each move to background, so callers can tell that a suspension happened between two
   * reads.
   */
  private volatile int suspensionGeneration;
  private volatile boolean running;
  private volatile boolean closed;
  private volatile boolean captureWanted;
  private volatile boolean microphonePermission;
  private volatile boolean permissionPending;
  /**
   * captureGeneration and outputGeneration rise on every change that makes an open recorder or
   * track invalid; each worker drops its device when the value it opened under differs.
   */
  private volatile int captureGeneration;
  private volatile int outputGeneration;
  /**
   * Threads are created once per instance and keep looping across stop and start until closed is
   * set.
   */
  private boolean workersStarted;
  private long nextPermissionCheck;
  private volatile String error = "";
  private volatile String captureError = "";

  VoiceAudio(MainActivity activity) {
    this.activity = activity;
    communicationMode = new CommunicationMode(activity);
    refreshMicrophonePermission();
    // The native side receives this instance only after every field and the permission snapshot
    // are set up.
    nativeBind(this);
  }

  void setForeground(boolean value) {
    refreshMicrophonePermission();
    synchronized (stateLock) {
      // Once closed is set, the instance can never return to the foreground.
      foreground = value && !closed;
      if (!foreground) {
        suspensionGeneration++;
        captureWanted = false;
        captureGeneration++;
        outputGeneration++;
        captureQueue.clear();
        playbackQueue.clear();
      }
    }
    signalWorkers();
  }

  public boolean isForeground() {
    return foreground && !closed;
  }

  public int suspensionGeneration() {
    return suspensionGeneration;
  }

  public boolean hasMicrophonePermission() {
    return !closed && microphonePermission;
  }

  private void refreshMicrophonePermission() {
    try {
      microphonePermission =
          activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
              == PackageManager.PERMISSION_GRANTED;
    } catch (RuntimeException ignored) {
      microphonePermission = false;
    }
  }

  /**
   * permissionPending keeps at most one request in flight. It is cleared by onPermissionResult, or
   * by the UI lambda when the request cannot be made. The lambda checks closed and foreground
   * again because either can change before it runs.
   */
  public void requestMicrophonePermission() {
    synchronized (stateLock) {
      if (closed || !foreground || hasMicrophonePermission() || permissionPending) return;
      permissionPending = true;
    }
    activity.runOnUiThread(
        () -> {
          if (closed || !foreground) {
            permissionPending = false;
            return;
          }
          try {
            activity.requestPermissions(
                new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
          } catch (RuntimeException ignored) {
            permissionPending = false;
            error = "Nao foi possivel solicitar permissao do microfone.";
          }
        });
  }

  void onPermissionResult() {
    permissionPending = false;
    refreshMicrophonePermission();
    error = hasMicrophonePermission() ? "" : "Permissao do microfone negada.";
  }

  /**
   * Returns true at once when already running. A fresh start clears both errors, turns capture off
   * and bumps both generations so the workers open new devices. Threads start only on the first
   * call.
   */
  public boolean start() {
    synchronized (stateLock) {
      if (closed || !foreground) {
        error = "Voz disponivel com o jogo em primeiro plano.";
        return false;
      }
      if (running) return true;
      error = "";
      captureError = "";
      running = true;
      captureWanted = false;
      captureGeneration++;
      outputGeneration++;
      captureQueue.clear();
      playbackQueue.clear();
      if (!workersStarted) {
        workersStarted = true;
        Thread capture = new Thread(this::captureLoop, "CYSAVIA-Voice-Capture");
        Thread playback = new Thread(this::playbackLoop, "CYSAVIA-Voice-Playback");
        capture.setDaemon(true);
        playback.setDaemon(true);
        capture.start();
        playback.start();
      }
    }
    signalWorkers();
    return true;
  }

  public void stop() {
    synchronized (stateLock) {
      running = false;
      captureWanted = false;
      captureGeneration++;
      outputGeneration++;
      captureQueue.clear();
      playbackQueue.clear();
    }
    signalWorkers();
  }

  /**
   * closed is set first, so setForeground forces foreground false and both loops leave their while
   * condition; the native unbind runs last.
   */
  void close() {
    closed = true;
    setForeground(false);
    stop();
    nativeUnbind(this);
  }

  public void setCaptureEnabled(boolean enabled) {
    synchronized (stateLock) {
      // Capture turns on only when every condition holds, so enabling it before start or without
      // permission leaves it off without an error.
      boolean wanted = enabled && running && foreground && !closed && hasMicrophonePermission();
      if (captureWanted != wanted) {
        captureWanted = wanted;
        if (wanted) captureError = "";
        captureGeneration++;
        captureQueue.clear();
      }
    }
    signalWorkers();
  }

  /**
   * Returns the number of samples copied, at most maxSamples and never more than 320. It returns
   * zero for bad arguments or when capture is not active.
   */
  public int readCapture(short[] destination, int maxSamples) {
    if (maxSamples <= 0
        || maxSamples > FRAME_SAMPLES
        || destination == null
        || maxSamples > destination.length) return 0;
    synchronized (stateLock) {
      if (!captureWanted || !running || !foreground || closed) return 0;
      return captureQueue.read(destination, maxSamples);
    }
  }

  /**
   * Rejects null sources, empty frames and frames longer than 320 samples. On success the frame is
   * offered to the playback queue and the worker is woken.
   */
  public boolean writePlayback(short[] source, int samples) {
    synchronized (stateLock) {
      if (!running
          || !foreground
          || closed
          || source == null
          || samples <= 0
          || samples > FRAME_SAMPLES
          || samples > source.length) return false;
      playbackQueue.offer(source, 0, samples);
    }
    signalWorkers();
    return true;
  }

  /**
   * Runs at most once every 500 ms. It turns capture off when the app is in the background or the
   * permission has been revoked.
   */
  public void update() {
    long now = SystemClock.elapsedRealtime();
    if (now < nextPermissionCheck) return;
    nextPermissionCheck = now + 500L;
    refreshMicrophonePermission();
    if (!foreground || !hasMicrophonePermission()) setCaptureEnabled(false);
  }

  public String lastError() {
    String captureError = this.captureError;
    // A capture error takes precedence over the general error.
    return captureError.isEmpty() ? error : captureError;
  }

  private AudioTrack createTrack() {
    AudioTrack track = null;
    try {
      // Stereo 16-bit at 16 kHz. The buffer is at least three frames: 320 samples × 2 channels × 2
      // bytes × 3 = 3840 bytes.
      int minimum =
          AudioTrack.getMinBufferSize(
              SAMPLE_RATE,
              AudioFormat.CHANNEL_OUT_STEREO,
              AudioFormat.ENCODING_PCM_16BIT);
      if (minimum <= 0) throw new IllegalStateException("Unsupported output format");
      track =
          new AudioTrack.Builder()
              .setAudioAttributes(
                  new AudioAttributes.Builder()
                      .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                      .build())
              .setAudioFormat(
                  new AudioFormat.Builder()
                      .setSampleRate(SAMPLE_RATE)
                      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                      .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                      .build())
              .setBufferSizeInBytes(Math.max(minimum, FRAME_SAMPLES * 4 * 3))
              .setTransferMode(AudioTrack.MODE_STREAM)
              .build();
      if (track.getState() != AudioTrack.STATE_INITIALIZED) {
        throw new IllegalStateException("Output initialization failed");
      }
      return track;
    } catch (RuntimeException ignored) {
      releaseTrack(track);
      error = "Nao foi possivel abrir o som da voz; reative o canal.";
      return null;
    }
  }

  /**
   * pause and flush discard queued audio before release. Each step has its own guard, so release
   * still runs if pause throws.
   */
  private static void releaseTrack(AudioTrack track) {
    if (track == null) return;
    try {
      track.pause();
      track.flush();
    } catch (RuntimeException ignored) {
    }
    try {
      track.release();
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Each pass drops the recorder if capture is unwanted or its generation is stale. It then sleeps
   * if capture is unwanted or this generation already failed; otherwise it opens the recorder and
   * does a non-blocking read into the queue. A failure records failedGeneration, so nothing is
   * retried until a generation bump from setCaptureEnabled, start or stop.
   */
  private void captureLoop() {
    try {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
    } catch (RuntimeException ignored) {
    }
    short[] frame = new short[FRAME_SAMPLES];
    AudioRecord recorder = null;
    AcousticEchoCanceler echo = null;
    NoiseSuppressor suppression = null;
    int activeGeneration = -1;
    int failedGeneration = -1;
    try {
      while (!closed) {
        int generation = captureGeneration;
        boolean wanted =
            running && foreground && captureWanted && hasMicrophonePermission();
        if (recorder != null && (!wanted || activeGeneration != generation)) {
          releaseRecorder(recorder, echo, suppression);
          recorder = null;
          echo = null;
          suppression = null;
          Arrays.fill(frame, (short) 0);
        }
        if (!wanted || failedGeneration == generation) {
          waitForWork(20L);
          continue;
        }
        if (recorder == null) {
          AudioRecord created = null;
          try {
            int minimum =
                AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new IllegalStateException("Unsupported microphone format");
            // The buffer is at least FRAME_SAMPLES × 8 = 2560 bytes, which is 1280 mono 16-bit
            // samples or 80 ms.
            created =
                new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum, FRAME_SAMPLES * 8));
            if (created.getState() != AudioRecord.STATE_INITIALIZED) {
              throw new IllegalStateException("Microphone initialization failed");
            }
            try {
              // Both effects attach to the recorder's session; if either cannot be created,
              // capture goes on without it.
              if (AcousticEchoCanceler.isAvailable()) {
                echo = AcousticEchoCanceler.create(created.getAudioSessionId());
                if (echo != null) echo.setEnabled(true);
              }
            } catch (RuntimeException ignored) {
            }
            try {
              if (NoiseSuppressor.isAvailable()) {
                suppression = NoiseSuppressor.create(created.getAudioSessionId());
                if (suppression != null) suppression.setEnabled(true);
              }
            } catch (RuntimeException ignored) {
            }
            // If state changed during setup, the recorder is kept unstarted under this generation
            // so the next pass releases it through the stale or unwanted check.
            if (closed
                || !running
                || !foreground
                || !captureWanted
                || generation != captureGeneration) {
              recorder = created;
              activeGeneration = generation;
              continue;
            }
            created.startRecording();
            if (created.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
              throw new IllegalStateException("Microphone start failed");
            }
            recorder = created;
            activeGeneration = generation;
          } catch (RuntimeException ignored) {
            releaseRecorder(created, echo, suppression);
            synchronized (stateLock) {
              // The error is reported only if the failing generation is still current, so a stale
              // failure cannot overwrite the status of a newer request.
              if (generation == captureGeneration) {
                captureError = "Microfone indisponivel. Verifique a permissao e ative-o novamente.";
              }
              recorder = null;
              activeGeneration = generation;
              failedGeneration = generation;
              echo = null;
              suppression = null;
            }
            continue;
          }
        }
        // State can change between opening and reading, so the read is skipped unless the
        // recorder's generation is still current.
        if (!running || !foreground || !captureWanted || activeGeneration != captureGeneration) {
          continue;
        }
        int read;
        try {
          read = recorder.read(frame, 0, FRAME_SAMPLES, AudioRecord.READ_NON_BLOCKING);
        } catch (RuntimeException ignored) {
          read = AudioRecord.ERROR_INVALID_OPERATION;
        }
        synchronized (stateLock) {
          if (read > 0
              && activeGeneration == captureGeneration
              && captureWanted
              && running
              && foreground
              && !closed) {
            captureQueue.offer(frame, 0, read);
          }
        }
        // A negative result is an error that ends this generation; zero only means no data was
        // ready.
        if (read < 0) {
          releaseRecorder(recorder, echo, suppression);
          recorder = null;
          echo = null;
          suppression = null;
          synchronized (stateLock) {
            if (activeGeneration == captureGeneration) {
              captureQueue.clear();
              captureError = MobileText.get("Falha na captura de voz; ative o microfone novamente.");
            }
            failedGeneration = activeGeneration;
          }
        }
        // The frame is zeroed after each pass, so captured samples do not stay in the buffer.
        Arrays.fill(frame, (short) 0);
        waitForWork(read > 0 ? 1L : 5L);
      }
    } finally {
      Arrays.fill(frame, (short) 0);
      releaseRecorder(recorder, echo, suppression);
    }
  }

  /**
   * The recorder is stopped before the effects are released and is itself released last.
   */
  private static void releaseRecorder(
      AudioRecord recorder, AcousticEchoCanceler echo, NoiseSuppressor suppression) {
    if (recorder != null) {
      try {
        recorder.stop();
      } catch (RuntimeException ignored) {
      }
    }
    if (echo != null) {
      try {
        echo.release();
      } catch (RuntimeException ignored) {
      }
    }
    if (suppression != null) {
      try {
        suppression.release();
      } catch (RuntimeException ignored) {
      }
    }
    if (recorder != null) {
      try {
        recorder.release();
      } catch (RuntimeException ignored) {
      }
    }
  }

  /**
   * Runs like captureLoop and also drives communicationMode on every pass. pendingOffset and
   * pendingSamples carry a frame across passes when a non-blocking write takes only part of it.
   */
  private void playbackLoop() {
    try {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
    } catch (RuntimeException ignored) {
    }
    short[] mono = new short[FRAME_SAMPLES];
    short[] stereo = new short[FRAME_SAMPLES * 2];
    AudioTrack track = null;
    int activeGeneration = -1;
    int failedGeneration = -1;
    int pendingOffset = 0;
    int pendingSamples = 0;
    try {
      while (!closed) {
        int generation = outputGeneration;
        boolean wanted = running && foreground;
        if (track != null && (!wanted || activeGeneration != generation)) {
          releaseTrack(track);
          track = null;
          Arrays.fill(mono, (short) 0);
          Arrays.fill(stereo, (short) 0);
          pendingOffset = 0;
          pendingSamples = 0;
        }
        // Communication mode is wanted only while playback is wanted and this generation has not
        // failed.
        communicationMode.setActive(wanted && failedGeneration != generation);
        if (!wanted || failedGeneration == generation) {
          waitForWork(20L);
          continue;
        }
        if (track == null) {
          track = createTrack();
          if (track == null) {
            activeGeneration = generation;
            failedGeneration = generation;
            continue;
          }
          if (closed
              || !running
              || !foreground
              || generation != outputGeneration) {
            activeGeneration = generation;
            continue;
          }
          try {
            track.play();
          } catch (RuntimeException ignored) {
            releaseTrack(track);
            track = null;
            error = MobileText.get("Falha na reproducao de voz; reative o canal.");
            activeGeneration = generation;
            failedGeneration = generation;
            continue;
          }
          activeGeneration = generation;
        }
        if (!running || !foreground || activeGeneration != outputGeneration) continue;
        // A new frame is read only after the previous one has been fully written.
        if (pendingSamples == 0) {
          int samples = playbackQueue.read(mono, FRAME_SAMPLES);
          if (samples > 0) {
            // mono is zeroed after each use, so a short read is padded with silence: reading 200
            // samples still yields 640 stereo values, the last 240 of them zero.
            Arrays.fill(stereo, (short) 0);
            // Duplicate each mono sample into both stereo channels; a whole frame is always sent.
            for (int i = 0; i < FRAME_SAMPLES; i++) {
              stereo[i * 2] = mono[i];
              stereo[i * 2 + 1] = mono[i];
            }
            Arrays.fill(mono, (short) 0);
            pendingOffset = 0;
            pendingSamples = FRAME_SAMPLES * 2;
          }
        }
        if (pendingSamples > 0 && running && foreground && activeGeneration == outputGeneration) {
          int written;
          try {
            // Offsets and counts are in shorts. A write of zero means the track buffer is full,
            // and the rest is retried after a 4 ms wait.
            written = track.write(stereo, pendingOffset, pendingSamples, AudioTrack.WRITE_NON_BLOCKING);
          } catch (RuntimeException ignored) {
            written = AudioTrack.ERROR_INVALID_OPERATION;
          }
          if (written > 0) {
            pendingOffset += written;
            pendingSamples -= written;
          } else if (written < 0) {
            releaseTrack(track);
            track = null;
            Arrays.fill(stereo, (short) 0);
            error = MobileText.get("Falha na reproducao de voz; reative o canal.");
            failedGeneration = activeGeneration;
            pendingOffset = 0;
            pendingSamples = 0;
          }
        }
        waitForWork(pendingSamples > 0 ? 4L : 10L);
      }
    } finally {
      Arrays.fill(mono, (short) 0);
      Arrays.fill(stereo, (short) 0);
      releaseTrack(track);
      // Runs on every exit from the loop so the mode, route and volume keys are restored.
      communicationMode.setActive(false);
    }
  }

  /**
   * Wakes both workers at once; both also poll on timeouts, so a missed signal only delays them.
   */
  private void signalWorkers() {
    synchronized (wake) {
      wake.notifyAll();
    }
  }

  private void waitForWork(long timeoutMillis) {
    synchronized (wake) {
      // Returns without waiting once closed is set, so both loops reach their exit check quickly.
      if (closed) return;
      try {
        wake.wait(timeoutMillis);
      } catch (InterruptedException ignored) {
      }
    }
  }

  private static native void nativeBind(VoiceAudio handle);

  private static native void nativeUnbind(VoiceAudio handle);
}
