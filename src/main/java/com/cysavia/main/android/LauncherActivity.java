/*
 * Builds a full-screen launcher in code and runs an update-then-play flow on it. Once
 * InstallationTerms calls back, the screen is built and checkUpdate asks MobileUpdateClient for
 * the server manifest on a single background worker. When the installed package is current it also
 * syncs game data through MobileDataClient; otherwise it downloads the newer package, which a
 * later tap verifies and hands to the Android installer. The fields busy, canPlay, readyToInstall
 * and manifest are written on the UI thread, either directly or through ui(), and refreshActions
 * turns them into button states. Header dialogs offer language choice, community links and saved
 * login settings.
 */
package com.cysavia.main.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LauncherActivity extends Activity {
    /**
     * Runs check, download and verification tasks one at a time, off the UI thread; onDestroy
     * shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ProgressBar progress;
    private TextView status;
    private TextView detail;
    private Button update;
    private Button repair;
    private Button play;
    private Button language;
    /**
     * Null when the client or the package info could not be set up; then the update button stays
     * disabled and checkUpdate fails with a reinstall message.
     */
    private MobileUpdateClient client;
    /**
     * Manifest from the last successful check; while its versionCode is above installedCode, the
     * update button downloads instead of checking.
     */
    private MobileUpdateManifest manifest;
    /**
     * Stays 0, and installedName stays empty, if reading the package info in onCreate throws.
     */
    private long installedCode;
    private String installedName = "";
    /**
     * Elapsed-realtime stamp of the last progress update posted to the UI, shared by the check and
     * download callbacks to throttle them.
     */
    private long lastProgress;
    /**
     * True while a worker task runs; checkUpdate, download, install, repair and the language
     * dialog all return early while it is set.
     */
    private boolean busy;
    private boolean canPlay;
    /**
     * Set only when a download completes, so the next tap on the update button goes to install.
     */
    private boolean readyToInstall;

    private final int gold = Color.rgb(0xe1, 0xc3, 0x89);

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Runs before any MobileText lookup in this class.
        MobileLanguage.initialize(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Any failure here discards the client, even one created before getPackageInfo threw.
        try {
            client = new MobileUpdateClient(this);
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            installedCode = MobileUpdateClient.version(info);
            installedName = info.versionName;
        } catch (Exception ignored) {
            client = null;
        }
        // Views exist only after this callback runs, so nothing may touch status, progress or the
        // buttons before it.
        InstallationTerms.require(this, () -> {
            buildScreen();
            checkUpdate();
        });
    }

    /**
     * Scales by screen density and rounds, e.g. 14 dp at density 2.0 gives 28 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, float sp, int color) {
        TextView item = new TextView(this);
        item.setText(value);
        item.setTextSize(sp);
        item.setTextColor(color);
        item.setFontFeatureSettings("kern");
        return item;
    }

    /**
     * Rounded rectangle with a 1 dp border, used for the status card and as the button background.
     */
    private GradientDrawable panel(int fill, int border, int radiusDp) {
        GradientDrawable item = new GradientDrawable();
        item.setColor(fill);
        item.setCornerRadius(dp(radiusDp));
        item.setStroke(dp(1), border);
        return item;
    }

    /**
     * Primary buttons get 20 sp text and red fills; secondary ones get 13 sp gold text and dark
     * fills.
     */
    private Button button(String value, boolean primary) {
        Button item = new Button(this);
        item.setText(value);
        item.setAllCaps(false);
        item.setTextSize(primary ? 20 : 13);
        item.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        item.setTextColor(primary ? Color.rgb(0xff, 0xe9, 0xb7) : gold);
        item.setPadding(dp(14), 0, dp(14), 0);
        item.setMinWidth(0);
        item.setMinimumWidth(0);

        // Estados do fundo: desabilitado, pressionado e padrão.
        ColorStateList fill = new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}},
                new int[]{
                        0xff332a26,
                        primary ? 0xffb63625 : 0xff47302a,
                        primary ? 0xff7d1f17 : 0xe61d1715
                });
        // The fill passed here is replaced by the state list on the next line; only the border and
        // radius remain from it.
        GradientDrawable background = panel(primary ? 0xff7d1f17 : 0xe61d1715,
                primary ? 0xffd2a462 : 0xff766044, 6);
        background.setColor(fill);
        item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44eac689), background, null));
        return item;
    }

    /**
     * Replaces the whole view tree and repoints the view fields at the new widgets, so calling it
     * again, as after a language change, re-reads every translated text.
     */
    private void buildScreen() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff100905);

        ImageView artwork = new ImageView(this);
        artwork.setImageResource(R.drawable.launcher_art);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, here and in the layout params below.
        root.addView(artwork, new FrameLayout.LayoutParams(-1, -1));

        View shade = new View(this);
        shade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xb0100805, 0x35100805, 0xc8100805}));
        root.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout logo = new LinearLayout(this);
        logo.setOrientation(LinearLayout.VERTICAL);
        TextView mark = text("CYSAVIA", 32, gold);
        mark.setTypeface(Typeface.create("serif", Typeface.BOLD));
        mark.setLetterSpacing(.13f);
        logo.addView(mark);
        TextView motto = text(MobileText.get("SEU MUNDO. SUA LENDA."), 9, 0xffc2a483);
        motto.setLetterSpacing(.16f);
        logo.addView(motto);
        // Zero width with weight 1 lets the logo take the spare width and pushes the header
        // buttons to the right.
        header.addView(logo, new LinearLayout.LayoutParams(0, -2, 1));

        // Label is the current locale code in upper case, e.g. "en" becomes "EN  ▾".
        language = button(MobileText.locale().toUpperCase(Locale.ROOT) + "  ▾", false);
        language.setContentDescription(MobileText.get("Idioma do jogo"));
        language.setOnClickListener(value -> showLanguages());
        LinearLayout.LayoutParams languageParams = new LinearLayout.LayoutParams(-2, dp(44));
        languageParams.rightMargin = dp(8);
        header.addView(language, languageParams);

        Button community = button(MobileText.get("Comunidade"), false);
        community.setOnClickListener(value -> showCommunity());
        LinearLayout.LayoutParams communityParams = new LinearLayout.LayoutParams(-2, dp(44));
        communityParams.rightMargin = dp(8);
        header.addView(community, communityParams);

        Button settings = button(MobileText.get("Configurações"), false);
        settings.setOnClickListener(value -> showSettings());
        header.addView(settings, new LinearLayout.LayoutParams(-2, dp(44)));

        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        headerParams.setMargins(dp(26), dp(14), dp(26), 0);
        root.addView(header, headerParams);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(13), dp(18), dp(13));
        card.setBackground(panel(0xec140e0b, 0xff735139, 8));

        status = text(MobileText.get("Verificando atualização…"), 17, 0xffffe5b9);
        status.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(status);

        detail = text(MobileText.get("Preparando o CYSAVIA para você."), 12, 0xffc7b49b);
        detail.setPadding(0, dp(4), 0, dp(7));
        card.addView(detail);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is kept in thousandths, and the bar stays indeterminate until a callback
        // reports a known total.
        progress.setMax(1000);
        progress.setIndeterminate(true);
        progress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xffc7964d));
        progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xffc7964d));
        card.addView(progress, new LinearLayout.LayoutParams(-1, dp(5)));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);

        update = button(MobileText.get("Verificar"), false);
        // Same priority as the label chosen in refreshActions: install a downloaded package, else
        // download a newer manifest, else check again.
        update.setOnClickListener(value -> {
            if (readyToInstall) {
                install();
            } else if (manifest != null && manifest.versionCode > installedCode) {
                download();
            } else {
                checkUpdate();
            }
        });
        actions.addView(update, new LinearLayout.LayoutParams(-2, dp(46)));

        repair = button(MobileText.get("Reparar"), false);
        repair.setOnClickListener(value -> repairFiles());
        LinearLayout.LayoutParams repairParams = new LinearLayout.LayoutParams(-2, dp(46));
        repairParams.leftMargin = dp(8);
        actions.addView(repair, repairParams);

        // Shows just "Mobile " when the package info could not be read.
        TextView version = text("Mobile " + installedName, 11, 0xffaa9277);
        version.setGravity(Gravity.CENTER);
        actions.addView(version, new LinearLayout.LayoutParams(0, -2, 1));

        play = button(MobileText.get("JOGAR  ›"), true);
        // Enabled only after a check succeeds or finds a match already open.
        play.setEnabled(false);
        play.setOnClickListener(value -> {
            // Terms are checked again at tap time; canPlay is cleared and the buttons refreshed
            // before launching, so a second tap does nothing while the game intent starts and the
            // launcher finishes.
            if (!busy && canPlay && InstallationTerms.accepted(this)) {
                canPlay = false;
                refreshActions();
                startActivity(LauncherGate.createGameIntent(this));
                finish();
            }
        });
        actions.addView(play, new LinearLayout.LayoutParams(dp(166), dp(52)));

        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, -2);
        actionsParams.topMargin = dp(12);
        card.addView(actions, actionsParams);

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        cardParams.setMargins(dp(24), 0, dp(24), dp(18));
        root.addView(card, cardParams);

        setContentView(root);
    }

    /**
     * Derives every button state from the shared flags; while LauncherGate reports a game in
     * progress, update, repair and language are disabled, but play can stay enabled so the player
     * can return.
     */
    private void refreshActions() {
        play.setEnabled(canPlay && !busy);
        play.setAlpha(play.isEnabled() ? 1f : .55f);
        update.setEnabled(!busy && client != null && !LauncherGate.isGameActive());
        repair.setEnabled(!busy && !LauncherGate.isGameActive());
        language.setEnabled(!busy && !LauncherGate.isGameActive());
        // Label order mirrors the click handler, so the text always names the action a tap will
        // take.
        update.setText(MobileText.get(readyToInstall ? "Instalar"
                : manifest != null && manifest.versionCode > installedCode ? "Atualizar" : "Verificar"));
        // Indeterminate while busy; progress callbacks switch it to determinate once they know a
        // total.
        progress.setIndeterminate(busy);
    }

    /**
     * Posts to the UI thread and drops the action if the activity is finishing or destroyed, so
     * worker results arriving after exit never touch views.
     */
    private void ui(Runnable action) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) action.run();
        });
    }

    /**
     * Ends any busy state and blocks play; only SecurityException and IOException messages are
     * shown as they are, all others get the generic support text.
     */
    private void fail(Exception error) {
        busy = false;
        canPlay = false;
        status.setText(MobileText.get("Não foi possível continuar"));
        // The IOExceptions this class creates already pass their text through MobileText, so the
        // outer lookup receives translated text.
        detail.setText(MobileText.get(error instanceof SecurityException || error instanceof IOException
                ? error.getMessage() : "Tente novamente. Se o problema continuar, procure o suporte."));
        refreshActions();
    }

    private void checkUpdate() {
        if (busy) return;
        // With a match open no files are touched; play is enabled so the player can go back to it.
        if (LauncherGate.isGameActive()) {
            canPlay = true;
            status.setText(MobileText.get("Sua partida continua aberta"));
            detail.setText(MobileText.get("Toque em Jogar para voltar. Os arquivos serão atualizados depois que a partida for encerrada."));
            refreshActions();
            return;
        }
        if (client == null) {
            fail(new IOException(MobileText.get("Falha ao iniciar o atualizador. Reinstale o pacote oficial.")));
            return;
        }
        // Set before the task is queued so repeated taps hit the busy guard instead of queuing
        // more checks.
        busy = true;
        canPlay = false;
        status.setText(MobileText.get("Verificando atualização…"));
        detail.setText(MobileText.get("Conectando ao servidor do CYSAVIA."));
        refreshActions();
        worker.execute(() -> {
            try {
                MobileUpdateClient.Check result = client.check();
                MobileDataClient.Result data = null;
                // Data files are synced only when the installed package is at least as new as the
                // server's; otherwise data stays null, canPlay ends false and a download follows.
                if (result.manifest.versionCode <= installedCode) {
                    // If LauncherGate will not allow a data update, the check fails with a message
                    // telling the player to return to the open match.
                    if (!LauncherGate.awaitDataUpdate())
                        throw new IOException(MobileText.get("Volte à partida aberta para continuar jogando."));
                    // Every path after awaitDataUpdate ends in either completeDataUpdate or
                    // abortDataUpdate; the error is rethrown so the outer handler still shows it.
                    try {
                        data = new MobileDataClient(this, client.verificationKey()).update(installedCode,
                                (stage, done, total) -> {
                                    // Forwards at most one update per 150 ms, but always the final
                                    // one where done equals total, so the bar ends full.
                                    long now = SystemClock.elapsedRealtime();
                                    if (now - lastProgress < 150 && done != total)
                                        return;
                                    lastProgress = now;
                                    ui(() -> {
                                        status.setText(MobileText.get(stage) + '…');
                                        // A zero total means the size is unknown, so the bar goes
                                        // indeterminate and no ratio is computed.
                                        progress.setIndeterminate(total == 0);
                                        // Scales to thousandths, e.g. 5,242,880 of 20,971,520
                                        // bytes gives 250.
                                        if (total > 0) progress.setProgress((int) (1000 * done / total));
                                        // Stages starting with "Baixando" or "Instalando" report
                                        // bytes, shown in whole MB by integer division (3,500,000
                                        // bytes shows 3); other stages report file counts.
                                        detail.setText(stage.startsWith("Baixando") || stage.startsWith("Instalando")
                                                ? done / 1048576 + " / " + total / 1048576 + MobileText.get(" MB • somente arquivos necessários")
                                                : done + " / " + total + MobileText.get(" arquivos"));
                                    });
                                });
                        LauncherGate.completeDataUpdate(MobileLanguage.prepareGame(this, data.manifest));
                    } catch (Exception error) {
                        LauncherGate.abortDataUpdate();
                        throw error;
                    }
                }
                // Effectively final copy so the UI lambda can read the result.
                MobileDataClient.Result dataResult = data;
                ui(() -> {
                    manifest = result.manifest;
                    busy = false;
                    readyToInstall = false;
                    // Play is allowed only when the data sync ran, which happens only when the
                    // installed version is current.
                    canPlay = dataResult != null;
                    status.setText(MobileText.get(canPlay ? "Tudo pronto para jogar" : "Nova atualização disponível"));
                    // Three texts: a count of prepared files, a cached or up-to-date message when
                    // none were downloaded, or the new version with its size rounded to MB
                    // (15,990,000 bytes gives 15).
                    detail.setText(canPlay ? (dataResult.files.downloadedFiles > 0
                            ? dataResult.files.downloadedFiles
                            + MobileText.get(" arquivos preparados. Os demais foram mantidos. Boa aventura!")
                            : MobileText.get(dataResult.cached || result.cached
                            ? "Arquivos conferidos com a última atualização salva."
                            : "Todos os arquivos estão atualizados. Boa aventura!")) : MobileText.get("Versão ")
                            + manifest.versionName + " • "
                            + Math.round(manifest.size / 1_048_576.0) + MobileText.get(" MB. Atualize para entrar no jogo."));
                    refreshActions();
                    progress.setProgress(canPlay ? 1000 : 0);
                    // A download starts by itself only when the check result is not cached;
                    // otherwise the button reads "Atualizar" and waits for a tap.
                    if (!canPlay && !result.cached) download();
                });
            } catch (Exception error) {
                ui(() -> fail(error));
            }
        });
    }

    /**
     * Ignored while busy or before any manifest exists.
     */
    private void download() {
        if (busy || manifest == null) return;
        busy = true;
        canPlay = false;
        readyToInstall = false;
        status.setText(MobileText.get("Baixando atualização…"));
        detail.setText(MobileText.get("Mantenha o launcher aberto até concluir."));
        refreshActions();
        // Captures the manifest so a later check replacing the field cannot change what this
        // download works against.
        MobileUpdateManifest current = manifest;
        worker.execute(() -> {
            try {
                client.download(current, (done, total) -> {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress < 150 && done != total) return;
                    lastProgress = now;
                    ui(() -> {
                        progress.setIndeterminate(false);
                        progress.setProgress((int) (1000 * done / total));
                        detail.setText(done / 1048576 + " / " + total / 1048576 + " MB");
                        // Once all bytes are reported, the status shows the package check until
                        // client.download returns.
                        if (done == total) status.setText(MobileText.get("Verificando o pacote…"));
                    });
                });
                // Reached only if client.download returns without throwing; the package then waits
                // for a tap on Instalar.
                ui(() -> {
                    busy = false;
                    readyToInstall = true;
                    status.setText(MobileText.get("Atualização pronta para instalar"));
                    detail.setText(MobileText.get("Toque em Instalar e confirme no Android. Depois, abra o CYSAVIA novamente."));
                    refreshActions();
                    progress.setProgress(1000);
                });
            } catch (Exception error) {
                ui(() -> fail(error));
            }
        });
    }

    /**
     * Runs only after a completed download and while no task is busy.
     */
    private void install() {
        if (busy || !readyToInstall || manifest == null) return;
        // From Android 8 the app needs the install-unknown-apps permission; without it the dialog
        // leads to that settings page and returns, leaving readyToInstall set so a later tap
        // retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                    .setTitle(MobileText.get("Permitir atualização do CYSAVIA"))
                    .setMessage(MobileText.get("No próximo painel do Android, permita que o CYSAVIA instale suas atualizações. Depois volte e toque em Instalar."))
                    .setNegativeButton(MobileText.get("Agora não"), null)
                    .setPositiveButton(MobileText.get("Abrir configuração"), (dialog, which) -> {
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    android.net.Uri.parse("package:" + getPackageName())));
                        } catch (Exception error) {
                            fail(new IOException(MobileText.get("Abra as configurações do Android e permita instalar atualizações pelo CYSAVIA.")));
                        }
                    }).show();
            return;
        }
        // The downloaded file is checked against the manifest again on the worker before it goes
        // to the installer.
        busy = true;
        status.setText(MobileText.get("Conferindo a atualização…"));
        refreshActions();
        worker.execute(() -> {
            try {
                client.verifyPackage(MobileUpdateClient.verifiedFile(this), manifest);
                ui(() -> {
                    // Busy is cleared before the installer opens, so the launcher stays usable if
                    // the user cancels there.
                    busy = false;
                    refreshActions();
                    // The provider URI gets a read grant, and setting it as ClipData as well
                    // carries that grant to the installer activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(ApkUpdateProvider.URI, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("CYSAVIA update", ApkUpdateProvider.URI));
                    try {
                        startActivity(intent);
                    } catch (Exception error) {
                        fail(new IOException(MobileText.get("Não foi possível abrir o instalador do Android.")));
                    }
                });
            } catch (Exception error) {
                ui(() -> fail(error));
            }
        });
    }

    /**
     * Repair is only a confirmed re-run of checkUpdate; the data client decides which files to
     * fetch.
     */
    private void repairFiles() {
        if (busy || LauncherGate.isGameActive()) return;
        new AlertDialog.Builder(this)
                .setTitle(MobileText.get("Reparar arquivos do jogo"))
                .setMessage(MobileText.get("O CYSAVIA vai conferir seus arquivos e baixar somente os que estiverem faltando ou danificados. Sua conta e configurações serão mantidas."))
                .setNegativeButton(MobileText.get("Cancelar"), null)
                .setPositiveButton(MobileText.get("Reparar"), (dialog, which) -> checkUpdate())
                .show();
    }

    private void showCommunity() {
        // Parallel arrays: the label at each index opens the target at the same index, so both
        // must change together.
        String[] labels = {MobileText.get("Notícias"), MobileText.get("Site CYSAVIA"), MobileText.get("Fórum"),
                MobileText.get("Loja"), "Discord", "Instagram", "Facebook", "YouTube"};
        String[] targets = {"https://examplegame.example/news/", "https://www.examplegame.example",
                "https://forum.examplegame.example/", "https://shop.examplegame.example/", "https://discord.gg/examplegame",
                "https://www.instagram.com/examplegame/", "https://www.facebook.com/examplegame/",
                "https://www.youtube.com/@examplegame"};
        new AlertDialog.Builder(this)
                .setTitle(MobileText.get("Comunidade CYSAVIA"))
                .setItems(labels, (dialog, index) -> {
                    // Thrown when no activity can open the link; a short toast reports it instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targets[index])));
                    } catch (Exception error) {
                        Toast.makeText(this, MobileText.get("Nenhum navegador disponível neste celular."),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(MobileText.get("Fechar"), null)
                .show();
    }

    private void showLanguages() {
        if (busy || LauncherGate.isGameActive()) return;
        // Parallel with names; any locale other than "en" or "es" marks Portuguese as checked.
        String[] codes = {"pt", "en", "es"};
        String[] names = {"Português", "English", "Español"};
        int checked = MobileText.locale().equals("en") ? 1 : MobileText.locale().equals("es") ? 2 : 0;
        new AlertDialog.Builder(this)
                .setTitle("Idioma / Language")
                .setSingleChoiceItems(names, checked, (dialog, index) -> {
                    try {
                        // After saving the choice, the dialog closes, the screen is rebuilt so
                        // every text is re-read, and a fresh check runs, which proceeds because
                        // the busy guard above already passed.
                        MobileLanguage.choose(this, codes[index]);
                        canPlay = false;
                        dialog.dismiss();
                        buildScreen();
                        checkUpdate();
                    } catch (Exception error) {
                        fail(error);
                    }
                })
                .setNegativeButton(MobileText.get("Cancelar"), null)
                .show();
    }

    private void showSettings() {
        // Index 0 holds the login and index 1 the password; the checkbox starts checked only when
        // a login is stored.
        String[] saved = CredentialStore.read(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(8), dp(22), dp(8));

        CheckBox save = new CheckBox(this);
        save.setText(MobileText.get("Salvar login e senha neste celular"));
        save.setChecked(!saved[0].isEmpty());
        content.addView(save);

        EditText login = new EditText(this);
        login.setHint(MobileText.get("Login"));
        login.setSingleLine(true);
        // The visible-password variation with the no-suggestions flag shows the login as typed and
        // keeps the keyboard from suggesting words.
        login.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Both fields take at most 10 characters.
        login.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        login.setText(saved[0]);
        content.addView(login);

        EditText password = new EditText(this);
        password.setHint(MobileText.get("Senha"));
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        password.setText(saved[1]);
        content.addView(password);
        // Autofill hints exist only from Android 8; both fields opt out there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            login.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // Fields are editable only while saving is enabled, and the listener keeps them in step
        // with the checkbox.
        login.setEnabled(save.isChecked());
        password.setEnabled(save.isChecked());
        save.setOnCheckedChangeListener((buttonView, checked) -> {
            login.setEnabled(checked);
            password.setEnabled(checked);
        });

        TextView note = text(MobileText.get("Ao entrar no jogo, os campos estarão preenchidos. "
                + "Você ainda confirma a conexão e, se habilitado, o código de autenticação."), 12,
                0xffbca990);
        note.setPadding(0, dp(12), 0, 0);
        content.addView(note);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(MobileText.get("Configurações do launcher"))
                .setView(scroll)
                .setNegativeButton(MobileText.get("Cancelar"), null)
                .setPositiveButton(MobileText.get("Salvar"), null)
                .create();
        // The save handler is attached after show so it replaces the default one that would always
        // dismiss, keeping the dialog open on error; FLAG_SECURE keeps the window out of
        // screenshots and screen recording.
        dialog.setOnShowListener(ignored -> {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(value -> {
                try {
                    // An IllegalArgumentException shows its own message on the password field; any
                    // other failure shows the generic protection error.
                    CredentialStore.save(this, save.isChecked(), login.getText().toString(),
                            password.getText().toString());
                    // The typed password is cleared after saving and, through the dismiss
                    // listener, on every close.
                    password.setText("");
                    dialog.dismiss();
                    Toast.makeText(this, MobileText.get("Configurações salvas"), Toast.LENGTH_SHORT).show();
                } catch (Exception error) {
                    password.setError(MobileText.get(error instanceof IllegalArgumentException ? error.getMessage()
                            : "Não foi possível proteger as credenciais. Tente novamente."));
                }
            });
        });
        dialog.setOnDismissListener(ignored -> password.setText(""));
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Interrupts any running task, and ui() drops results that still arrive after the activity
        // is destroyed.
        worker.shutdownNow();
        super.onDestroy();
    }
}
