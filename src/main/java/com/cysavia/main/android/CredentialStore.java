package com.cysavia.main.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/**
 * The login and password that the launcher's settings save for the game's login screen, kept in
 * private preferences.
 */
final class CredentialStore {
    private static final String PREFS = "cysavia_credentials";

    private CredentialStore() {}

    /**
     * Index 0 is the login and index 1 the password; each is "" when none is saved.
     */
    static String[] read(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new String[]{preferences.getString("login", ""), preferences.getString("password", "")};
    }

    /**
     * With save set, both values must be at most 10 printable ASCII characters, as the launcher's
     * fields allow; the exception's message is the Portuguese text key. Without it, both are
     * cleared.
     */
    static void save(Context context, boolean save, String login, String password) throws IOException {
        if (save && (!valid(login) || !valid(password)))
            throw new IllegalArgumentException("Use até 10 caracteres no login e na senha, sem acentos.");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (save) editor.putString("login", login).putString("password", password);
        else editor.clear();
        if (!editor.commit()) throw new IOException("Falha ao salvar a configuração.");
    }

    private static boolean valid(String value) {
        return value.length() <= 10 && value.matches("[\\x20-\\x7e]*");
    }
}
