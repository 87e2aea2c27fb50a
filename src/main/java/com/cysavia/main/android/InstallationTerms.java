package com.cysavia.main.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The installation terms. Each document ships as an asset whose first line is its version and the
 * rest its text. The launcher, Play and the game go on only while every document is accepted at
 * its current version.
 */
final class InstallationTerms {
    private static final String PREFS = "cysavia_terms";
    /**
     * Each document's asset name, which is also its preference key, and its title.
     */
    private static final String[][] DOCUMENTS = {
            {"voice", "Termos de uso do Voice"},
            {"rmt", "Termos do RMT e saques"}
    };

    private static final class Document {
        final String name;
        final String title;
        final String version;
        final String text;

        Document(String name, String title, String version, String text) {
            this.name = name;
            this.title = title;
            this.version = version;
            this.text = text;
        }
    }

    private InstallationTerms() {}

    /**
     * A document that cannot be loaded counts as not accepted.
     */
    static boolean accepted(Context context) {
        try {
            return pending(context).isEmpty();
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Runs action at once when every document is accepted. Otherwise each pending document is
     * shown in turn, and action runs after the last one is accepted.
     */
    static void require(Activity activity, Runnable action) {
        List<Document> pending;
        try {
            pending = pending(activity);
        } catch (Exception error) {
            new AlertDialog.Builder(activity)
                    .setTitle(MobileText.get("Termos indisponíveis"))
                    .setMessage(MobileText.get("Não foi possível carregar os documentos. Reinstale o pacote oficial para continuar.")
                            + "\n\n" + error.getMessage())
                    .setCancelable(false)
                    .setPositiveButton(MobileText.get("Sair"), (dialog, which) -> activity.finish())
                    .show();
            return;
        }
        show(activity, pending, 0, action);
    }

    private static List<Document> pending(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<Document> pending = new ArrayList<>();
        for (String[] item : DOCUMENTS) {
            Document document = load(context, item[0], item[1]);
            if (!document.version.equals(preferences.getString(document.name, null))) pending.add(document);
        }
        return pending;
    }

    private static Document load(Context context, String name, String title) throws Exception {
        String content;
        try (InputStream input = context.getAssets().open("cysavia-terms/" + name + ".txt")) {
            content = new String(MobileUpdateClient.readLimited(input, 65_536), StandardCharsets.UTF_8);
        }
        int end = content.indexOf('\n');
        String version = (end < 0 ? content : content.substring(0, end)).trim();
        if (version.isEmpty()) throw new IOException(MobileText.get("Documento inválido."));
        String text = end < 0 ? "" : content.substring(end + 1).trim();
        if (text.isEmpty()) throw new IOException(MobileText.get("Documento incompleto."));
        return new Document(name, title, version, text);
    }

    private static void show(Activity activity, List<Document> pending, int index, Runnable action) {
        if (index == pending.size()) {
            action.run();
            return;
        }
        Document document = pending.get(index);
        int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding / 2, padding, 0);

        TextView note = new TextView(activity);
        note.setText(MobileText.get("Leia até o final antes de instalar os dados e jogar. Este aceite não liga o microfone nem realiza operações RMT."));
        content.addView(note);

        TextView text = new TextView(activity);
        text.setText(document.text);
        text.setPadding(0, padding / 2, 0, padding / 2);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        // The weight lets the text shrink to the room the dialog has, so a long one scrolls.
        content.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1));

        CheckBox agree = new CheckBox(activity);
        agree.setText(MobileText.get("Li e aceito este termo (versão ") + document.version + ")");
        agree.setEnabled(false);
        content.addView(agree);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(MobileText.get(document.title))
                .setView(content)
                .setCancelable(false)
                .setNegativeButton(MobileText.get("Não aceito / sair"), (ignored, which) -> activity.finish())
                .setPositiveButton(MobileText.get("Concluir leitura"), null)
                .create();
        // The positive listener is replaced after show, so the dialog stays open until the
        // acceptance is saved.
        dialog.setOnShowListener(ignored -> {
            Button next = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The box is enabled once the text has been seen to its end, and stays so. The text
            // changes only then, since each change lays the dialog out again.
            Runnable refresh = () -> {
                if (!agree.isEnabled() && scroll.getHeight() > 0 && !scroll.canScrollVertically(1)) {
                    agree.setEnabled(true);
                    next.setText(MobileText.get("Continuar"));
                }
                next.setEnabled(!agree.isEnabled() || agree.isChecked());
            };
            scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> refresh.run());
            scroll.getViewTreeObserver().addOnGlobalLayoutListener(refresh::run);
            agree.setOnCheckedChangeListener((view, checked) -> refresh.run());
            next.setOnClickListener(view -> {
                if (!agree.isEnabled()) {
                    // ScrollView clamps this to the end of the text.
                    scroll.scrollTo(0, text.getHeight());
                    return;
                }
                if (!agree.isChecked()) return;
                if (!activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(document.name, document.version).commit()) {
                    Toast.makeText(activity, MobileText.get("Não foi possível salvar o aceite. Tente novamente."),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.dismiss();
                show(activity, pending, index + 1, action);
            });
            refresh.run();
        });
        dialog.show();
    }
}
