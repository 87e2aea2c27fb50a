/*
 * Brings a data folder in line with a manifest in three passes. First it checks each entry on disk
 * by size and SHA-256. Then it downloads every changed entry into a staging folder, where each one
 * becomes a verified file named by its hash. Last, it copies each staged file to a temporary file,
 * verifies it again and publishes it over its target, and then writes the manifest. Source
 * supplies the bytes, Publisher performs each replacement and Progress receives status updates;
 * every path is resolved through beneath and each loop checks the thread's interrupt flag.
 */
package com.cysavia.main.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class MobileDataUpdater {

    /**
     * Receives a label with a count and a total: files during verification and installation, bytes
     * against the pending download total while downloading.
     */
    interface Progress {
        void update(String state, long current, long total);
    }

    /**
     * Opens the byte stream for one entry; phase supplies the progress label shown while that
     * entry downloads, a fixed Portuguese text by default.
     */
    interface Source {
        InputStream open(MobileDataManifest.Entry entry) throws Exception;

        default String phase(MobileDataManifest.Entry entry) {
            return "Baixando arquivos necessários";
        }
    }

    /**
     * Moves a finished temporary file over its destination; used for part to ready, publish.part
     * to target, and manifest.pending to the data manifest.
     */
    interface Publisher {
        void replace(File temporary, File target) throws Exception;
    }

    /**
     * downloadedFiles excludes entries whose staged file was already valid; downloadedBytes counts
     * only bytes actually streamed.
     */
    static final class Result {
        final int downloadedFiles;
        final int reusedFiles;
        final long downloadedBytes;

        Result(int downloadedFiles, int reusedFiles, long downloadedBytes) {
            this.downloadedFiles = downloadedFiles;
            this.reusedFiles = reusedFiles;
            this.downloadedBytes = downloadedBytes;
        }
    }

    static Result apply(
            File root,
            MobileDataManifest manifest,
            Source source,
            Publisher publisher,
            Progress progress) throws Exception {
        File data = beneath(root.getCanonicalFile(), "Data");
        File stage = beneath(root.getCanonicalFile(), "mobile-data-update");
        List<MobileDataManifest.Entry> changed = new ArrayList<>();
        // Hashes already counted, so two entries with identical content add their size to pending
        // once, since both share one staged file.
        Set<String> fetched = new HashSet<>();
        int reused = 0;
        long pending = 0;
        // Size of the biggest changed entry, reserved once because each install step reuses a
        // single publish.part copy.
        long largest = 0;
        int scanned = 0;

        // Fase 1: confere os arquivos em disco e calcula o que falta baixar.
        long required = 0;
        for (MobileDataManifest.Entry entry : manifest.files) {
            interrupted();
            File target = beneath(data, entry.path);
            boolean current;
            // A directory at a file's path aborts the run instead of being treated as a mismatch.
            if (target.exists() && !target.isFile()) {
                throw new IOException("Existe uma pasta no lugar de um arquivo do jogo.");
            }
            current = matches(target, entry);
            if (current) {
                reused++;
            } else {
                changed.add(entry);
                largest = Math.max(largest, entry.size);
                // Growth only: a 10 MiB entry over a 4 MiB file adds 6 MiB, a missing file adds
                // its full size, a file that shrinks adds 0.
                required += Math.max(0, entry.size - (target.isFile()
                        ? target.length() : 0));
                File ready = beneath(stage, entry.sha256 + ".ready");
                // fetched.add runs first, so a repeated hash skips rehashing the staged file and
                // is not counted twice.
                if (fetched.add(entry.sha256) && !matches(ready, entry)) {
                    pending += entry.size;
                }
            }
            progress.update("Verificando arquivos", ++scanned, manifest.files.size());
        }
        // The stage folder is created before the check because getUsableSpace reports 0 for a path
        // that does not exist.
        ensureDirectory(stage);
        if (stage.getUsableSpace() < requiredFreeSpace(pending, required, largest)) {
            throw new IOException("Libere espaço no celular para instalar os arquivos e a cópia temporária do jogo.");
        }

        // Fase 2: baixa por completo, verifica e guarda o item em staging.
        long done = 0;
        int downloaded = 0;
        for (MobileDataManifest.Entry entry : changed) {
            interrupted();
            File ready = beneath(stage, entry.sha256 + ".ready");
            // Already staged by an earlier run or by an earlier entry with the same hash, so it is
            // neither downloaded nor counted.
            if (matches(ready, entry)) {
                continue;
            }
            File part = beneath(stage, entry.sha256 + ".part");
            boolean complete = false;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long size = 0;
                byte[] buffer = new byte[128 * 1024];
                int read;
                try (InputStream input = source.open(entry);
                        FileOutputStream output = new FileOutputStream(part, false)) {
                    while ((read = input.read(buffer)) != -1) {
                        interrupted();
                        size += read;
                        // Checked before writing, so an oversized stream never puts more than
                        // entry.size bytes on disk.
                        if (size > entry.size) {
                            throw new SecurityException("Tamanho de arquivo inválido.");
                        }
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        // Bytes done across all downloads over pending, which already excludes
                        // entries staged earlier.
                        progress.update(source.phase(entry), done + size, pending);
                    }
                    output.getFD().sync();
                }
                // The stream must end at exactly the declared size and hash to the declared value;
                // a short stream passes the loop and is caught here.
                if (size != entry.size || !hex(digest.digest()).equals(entry.sha256)) {
                    throw new SecurityException("Um arquivo chegou incompleto ou alterado. Tente novamente.");
                }
                publisher.replace(part, ready);
                // Set only after the publisher succeeds, so the finally block removes the .part on
                // any failure, including a failed replace.
                complete = true;
                done += size;
                downloaded++;
            } finally {
                if (!complete) {
                    part.delete();
                }
            }
        }

        // Fase 3: o marcador antigo é removido antes de qualquer substituição.
        ensureDirectory(data);
        File oldVerified = beneath(root.getCanonicalFile(),
                "mu_asset_verified_v2.txt");
        // The marker goes before any target is touched, and only when something will change; if it
        // cannot be deleted the run stops with every target unchanged.
        if (!changed.isEmpty() && oldVerified.exists() && !oldVerified.delete()) {
            throw new IOException("Não foi possível iniciar a atualização dos arquivos.");
        }
        int installed = 0;
        for (MobileDataManifest.Entry entry : changed) {
            interrupted();
            File target = beneath(data, entry.path);
            File ready = beneath(stage, entry.sha256 + ".ready");
            ensureDirectory(target.getParentFile());
            // Installing from a copy leaves the staged file in place, so a later run can reuse it
            // if this step fails.
            File copy = beneath(stage, "publish.part");
            copy(ready, copy);
            if (!matches(copy, entry)) {
                throw new SecurityException("Não foi possível conferir o arquivo preparado.");
            }
            publisher.replace(copy, target);
            progress.update("Aplicando atualização", ++installed, changed.size());
        }
        // The manifest is written only after every changed file is in place, and is synced before
        // replacement.
        File manifestTemp = beneath(stage, "manifest.pending");
        try (FileOutputStream output = new FileOutputStream(manifestTemp, false)) {
            output.write(manifest.nativeManifest().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        interrupted();
        publisher.replace(manifestTemp, beneath(data, "mu_asset_manifest.txt"));
        // Staged files are removed only after the manifest is published; a failed delete is
        // ignored.
        for (MobileDataManifest.Entry entry : changed) {
            beneath(stage, entry.sha256 + ".ready").delete();
        }
        return new Result(downloaded, reused, done);
    }

    /**
     * Resolves child under the canonical parent and rejects it unless its canonical and absolute
     * paths agree and it lies strictly below the parent. With parent /r, "a/b" gives /r/a/b, while
     * "../x" is rejected because its canonical form /x differs from /r/../x. Symbolic links that
     * resolve elsewhere fail the same way.
     */
    static File beneath(File parent, String child) throws IOException {
        File canonicalParent = parent.getCanonicalFile();
        File target = new File(canonicalParent, child);
        String targetPath = target.getCanonicalFile().getPath();
        // Comparar caminhos canônicos garante que o destino realmente permaneceu
        // dentro da raiz.
        if (!targetPath.equals(target.getAbsoluteFile().getPath())
                || !targetPath.startsWith(canonicalParent.getPath()
                + File.separator)) {
            throw new SecurityException("Caminho de arquivo inválido.");
        }
        return target;
    }

    private static void ensureDirectory(File directory) throws IOException {
        // An existing directory is accepted; mkdirs also creates missing parents.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Não foi possível preparar a pasta de arquivos.");
        }
    }

    /**
     * Truncates and overwrites target, syncing before close; callers verify the result with
     * matches.
     */
    private static void copy(File source, File target) throws Exception {
        try (InputStream input = new FileInputStream(source);
                FileOutputStream output = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                interrupted();
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        }
    }

    /**
     * Rejects a missing path or a wrong length before reading any bytes. The hex comparison is
     * exact, so entry.sha256 must be lowercase to match.
     */
    static boolean matches(File file, MobileDataManifest.Entry entry) throws Exception {
        if (!file.isFile() || file.length() != entry.size) {
            return false;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                interrupted();
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest()).equals(entry.sha256);
    }

    /**
     * isInterrupted leaves the flag set, so every later check keeps throwing as well.
     */
    private static void interrupted() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Atualização interrompida. Abra o launcher para continuar.");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        char[] digits = "0123456789abcdef".toCharArray();
        for (byte item : bytes) {
            // Masking with 0xff keeps negative bytes from sign-extending; byte 0xA5 yields "a5".
            output.append(digits[(item & 0xff) >>> 4])
                  .append(digits[item & 0x0f]);
        }
        return output.toString();
    }

    /**
     * Example: 100 MiB pending, 60 MiB growth and a 50 MiB largest file need 242 MiB free.
     */
    static long requiredFreeSpace(long pending, long missing, long largest) {
        // Reserva os downloads, o crescimento dos arquivos alterados, a maior
        // cópia temporária e 32 MiB de folga.
        return pending + missing + largest + 32L * 1024L * 1024L;
    }
}
