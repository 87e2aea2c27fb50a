/*
 * Controls when the game activity may start, coordinating with data-file checks through static
 * state guarded by the class monitor. createGameIntent issues a random one-time token that is
 * valid for 30 seconds and placed in an intent for MainActivity. consumeLaunch checks that token,
 * clears it and marks the game active. A data check runs through beginDataUpdate or
 * awaitDataUpdate, then ends with completeDataUpdate or abortDataUpdate. While a check runs there
 * is no verified manifest, so no launch can be issued or accepted, and a check cannot begin while
 * the game is active.
 */
package com.cysavia.main.android;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.security.MessageDigest;
import java.security.SecureRandom;

final class LauncherGate {
    private static final String EXTRA = "com.cysavia.main.android.PLAY_TOKEN";
    /**
     * The token from the latest issued intent, or null once it has been consumed or cancelled.
     */
    private static byte[] pending;
    /**
     * The deadline in elapsedRealtime, a monotonic clock counted since boot, so changing the wall
     * clock cannot extend it.
     */
    private static long expires;
    private static boolean gameActive;
    private static boolean updatingData;
    /**
     * Null means no completed check; only completeDataUpdate sets it to a non-null value.
     */
    private static String verifiedDataManifest;

    private LauncherGate() {
    }

    static synchronized Intent createGameIntent(Context context) {
        if (!InstallationTerms.accepted(context))
            throw new IllegalStateException("Leia e aceite os termos antes de jogar.");
        if (updatingData || verifiedDataManifest == null)
            throw new IllegalStateException("Os arquivos ainda não foram verificados.");
        // Each call replaces any earlier token, so only the newest intent can launch.
        pending = new byte[32];
        new SecureRandom().nextBytes(pending);
        expires = SystemClock.elapsedRealtime() + 30_000L;
        return new Intent(context, MainActivity.class)
                .putExtra(EXTRA, pending.clone());
    }

    static synchronized boolean consumeLaunch(Intent intent) {
        byte[] value = intent == null ? null : intent.getByteArrayExtra(EXTRA);
        // MessageDigest.isEqual compares without stopping at the first differing byte. For
        // example, a token created at 1,000 ms fails if consumed at 31,001 ms.
        boolean allowed = !updatingData && verifiedDataManifest != null && pending != null && value != null
                && SystemClock.elapsedRealtime() <= expires
                && MessageDigest.isEqual(pending, value);
        // The token is cleared whether or not the check passed, so it works at most once and a
        // failed attempt also spends it.
        pending = null;
        expires = 0L;
        // Removing the extra means a second read of this same intent finds no token.
        if (intent != null) intent.removeExtra(EXTRA);
        if (allowed) gameActive = true;
        return allowed;
    }

    static synchronized boolean isGameActive() {
        return gameActive;
    }

    static synchronized String verifiedDataManifest() {
        return verifiedDataManifest;
    }

    static synchronized void gameStopped() {
        gameActive = false;
    }

    /**
     * Returns false instead of waiting. Callers that must wait use awaitDataUpdate.
     */
    static synchronized boolean beginDataUpdate() {
        if (gameActive || updatingData) return false;
        updatingData = true;
        // Dropping the manifest and any outstanding token blocks launches until completeDataUpdate
        // runs.
        verifiedDataManifest = null;
        pending = null;
        expires = 0L;
        return true;
    }

    static synchronized boolean awaitDataUpdate() throws InterruptedException {
        while (updatingData) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException("Verificação interrompida.");
            // wait releases the class lock so that complete or abort can run, and their notifyAll
            // wakes this loop to check the flag again. The final beginDataUpdate can still return
            // false if the game became active meanwhile.
            LauncherGate.class.wait();
        }
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException("Verificação interrompida.");
        return beginDataUpdate();
    }

    static synchronized void completeDataUpdate(String manifest) {
        if (!updatingData)
            throw new IllegalStateException("Verificação de arquivos não iniciada.");
        verifiedDataManifest = manifest;
        updatingData = false;
        LauncherGate.class.notifyAll();
    }

    static synchronized void abortDataUpdate() {
        updatingData = false;
        // Unlike completion, abort leaves no verified manifest, so launches stay blocked until a
        // later check completes.
        verifiedDataManifest = null;
        LauncherGate.class.notifyAll();
    }
}
