/*
 * Static state decides whether the session service runs. The game sets it through attachActivity
 * and detachActivity, and the engine's thread sets it through reportNativeSession. ensureStarted
 * starts the service only when that state shows a running session, and onStartCommand posts the
 * foreground notification, stopping again if the state no longer holds. The notification's body
 * reopens the running game. Its end action comes back to onStartCommand carrying ACTION_END, which
 * finishes the attached activity and stops the service.
 */
package com.cysavia.main.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the game's process in the foreground while a character is connected, so the session
 * survives switching apps. The state below is process-wide and guarded by the class monitor.
 */
public final class GameSessionService extends Service {
    private static final String CHANNEL = "game_session";
    private static final String ACTION_END = "com.cysavia.main.android.END_GAME";
    /**
     * The same id is passed to every startForeground call, so a later start replaces this
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION = 1;
    /**
     * These fields are static because the engine's thread, the activity and the service hold no
     * reference to one another and meet only here.
     */
    private static MainActivity activity;
    private static boolean connected;
    private static boolean background;

    static synchronized void attachActivity(MainActivity game) {
        activity = game;
    }

    /**
     * Only the attached game clears itself; a newer one stays attached.
     */
    static synchronized void detachActivity(MainActivity game) {
        if (activity == game) activity = null;
    }

    static synchronized void setBackground(boolean value) {
        background = value;
    }

    /**
     * Called on the engine's thread with its session state.
     */
    static synchronized void reportNativeSession(boolean value) {
        connected = value;
    }

    /**
     * Both parts are needed: a session with no attached game, or a game with no session, counts as
     * not running.
     */
    private static synchronized boolean running() {
        return connected && activity != null;
    }

    /**
     * From Android O a start from the background must use startForegroundService, which obliges
     * onStartCommand to call startForeground promptly.
     */
    static void ensureStarted(Context context) {
        if (!running()) return;
        Intent intent = new Intent(context, GameSessionService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    /**
     * This stops the service whatever the static state says.
     */
    static void stopSession(Context context) {
        context.stopService(new Intent(context, GameSessionService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_END.equals(intent.getAction())) {
            MainActivity game;
            // The activity is read under the class monitor, and finish is called after the lock is
            // released.
            synchronized (GameSessionService.class) {
                game = activity;
            }
            if (game != null) game.finish();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A service started in the foreground must call startForeground even when it stops at
        // once.
        startForeground(NOTIFICATION, notification());
        // The state can change between ensureStarted and this point, for instance if the session
        // has ended. In that case the service stops right after meeting the foreground
        // requirement.
        if (!running()) stopSelf();
        return START_NOT_STICKY;
    }

    private Notification notification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call. Creating a channel that already exists is
            // allowed and only updates its name and description.
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    MobileText.get("Personagem conectado"), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(MobileText.get("Mantém sua sessão ao alternar entre aplicativos."));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // Android 12 and later require PendingIntent mutability to be declared.
        // FLAG_UPDATE_CURRENT updates an existing matching intent instead of making a new one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // MainActivity is singleTask, so this brings the running game to the front without a new
        // launch.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
        // This intent is delivered back to onStartCommand, where its ACTION_END action selects the
        // branch that ends the game.
        PendingIntent end = PendingIntent.getService(this, 1,
                new Intent(this, GameSessionService.class).setAction(ACTION_END), flags);
        return builder.setSmallIcon(R.drawable.cysavia_icon)
                .setContentTitle(MobileText.get("CYSAVIA — personagem conectado"))
                .setContentText(MobileText.get("Sua sessão continua. Toque para voltar ao jogo."))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.cysavia_icon),
                        MobileText.get("Encerrar jogo"), end).build())
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
