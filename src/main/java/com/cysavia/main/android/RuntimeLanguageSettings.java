/*
 * Rewrites settings text so that [Runtime] holds a single LangSelection entry, with the value
 * MobileText.folder returns for folder. Every other line and the text's line-ending style are
 * kept.
 */
package com.cysavia.main.android;

final class RuntimeLanguageSettings {
    static String apply(String current, String folder) {
        String language = MobileText.folder(folder);
        String newline = current.contains("\r\n") ? "\r\n" : "\n";
        String[] lines = current.split("\\r?\\n", -1);
        StringBuilder next = new StringBuilder(current.length() + 40);
        boolean inRuntime = false;
        boolean sawRuntime = false;
        boolean written = false;
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            String trimmed = line.trim();
            // When the loop leaves [Runtime] without having written an entry, the entry goes in
            // before the next header: "[Runtime]\nFoo=1\n[Audio]" becomes
            // "[Runtime]\nFoo=1\nLangSelection=x\n[Audio]", where x is the language.
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                if (inRuntime && !written) {
                    next.append("LangSelection=").append(language).append(newline);
                    written = true;
                }
                inRuntime = trimmed.equalsIgnoreCase("[Runtime]");
                sawRuntime |= inRuntime;
            }
            if (inRuntime && trimmed.matches("(?i)LangSelection\\s*=.*")) {
                // Duplicate entries are dropped together with their line break.
                if (written) continue;
                next.append("LangSelection=").append(language);
                written = true;
            } else {
                next.append(line);
            }
            if (index + 1 < lines.length) next.append(newline);
        }
        // If no entry was written, the text gains a line break if needed, then a new [Runtime]
        // header if none existed, and then the entry at the end.
        if (!written) {
            if (next.length() > 0 && next.charAt(next.length() - 1) != '\n') next.append(newline);
            if (!sawRuntime) next.append("[Runtime]").append(newline);
            next.append("LangSelection=").append(language).append(newline);
        }
        return next.toString();
    }

    private RuntimeLanguageSettings() {}
}
