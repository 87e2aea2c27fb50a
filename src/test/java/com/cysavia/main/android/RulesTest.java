/*
 * Checks, with plain JUnit and no Android host, the helpers that the app's jobs rely on: locale
 * mapping and text lookup, the rewrite of the runtime settings, the bounded PCM queue, the
 * size-capped read of update responses, display mode choice and the keyboard row layout. Each test
 * calls static methods or small objects directly and compares the results with literal values.
 * Only the locale test changes shared state, and it restores Portuguese in a finally block so that
 * other tests see the default.
 */
package com.cysavia.main.android;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The small rules that the jobs rest on.
 */
public class RulesTest {
    @Test
    public void textFollowsTheCanonicalLocale() {
        assertEquals("en", MobileText.canonical("EN-us"));
        assertEquals("en", MobileText.canonical("Eng"));
        assertEquals("es", MobileText.canonical("spa"));
        assertEquals("es", MobileText.canonical("es-MX"));
        // An underscore form and the spelled-out word are not recognised, so they fall back to
        // "pt", as null does.
        assertEquals("pt", MobileText.canonical("en_US"));
        assertEquals("pt", MobileText.canonical("english"));
        assertEquals("pt", MobileText.canonical(null));
        assertEquals("Spn", MobileText.folder("es"));
        // An unknown code gets the Portuguese folder, matching the "pt" fallback.
        assertEquals("Por", MobileText.folder("xx"));
        try {
            MobileText.setLocale("es-MX");
            assertEquals("Comprobar", MobileText.get("Verificar"));
            // A key with no translation comes back unchanged, and a null key gives an empty
            // string.
            assertEquals("no key", MobileText.get("no key"));
            assertEquals("", MobileText.get(null));
            MobileText.setLocale("Eng");
            assertEquals("Check", MobileText.get("Verificar"));
        } finally {
            // setLocale changes global state, so it is reset here even when an assertion fails;
            // the next line confirms that "pt" returns the key itself.
            MobileText.setLocale("pt");
        }
        assertEquals("Verificar", MobileText.get("Verificar"));
    }

    @Test
    public void runtimeSettingsGetTheLanguageInTheirRuntimeSection() {
        // Both LangSelection lines are matched regardless of case and spaces around "=", and they
        // collapse into one line; the section name matches case-insensitively, and the \r\n
        // endings are kept.
        assertEquals("a=1\r\n[RUNTIME]\r\nLangSelection=Eng\r\n[Other]\r\nx=2\r\n", RuntimeLanguageSettings.apply(
                "a=1\r\n[RUNTIME]\r\nlangselection = Por\r\nLangSelection=Spn\r\n[Other]\r\nx=2\r\n", "en"));
        // When the key is missing, it is added at the end of the section, before the next header.
        assertEquals("[Runtime]\nx=1\nLangSelection=Spn\n[Other]\n",
                RuntimeLanguageSettings.apply("[Runtime]\nx=1\n[Other]\n", "es"));
        // With no runtime section, one is appended; a text with no final newline first gets a
        // "\n".
        assertEquals("a=1\n[Runtime]\nLangSelection=Por\n", RuntimeLanguageSettings.apply("a=1", "pt"));
        assertEquals("[Runtime]\nLangSelection=Por\n", RuntimeLanguageSettings.apply("", "pt"));
    }

    @Test
    public void pcmQueueKeepsTheNewestSamplesAndReadsWholeBlocks() {
        VoicePcmQueue queue = new VoicePcmQueue(4);
        queue.offer(new short[]{1, 2, 3}, 0, 3);
        // Offset 1 and length 2 add 4 and 5; five samples in a capacity of 4 drop the oldest,
        // leaving 2, 3, 4, 5.
        queue.offer(new short[]{9, 4, 5}, 1, 2);
        short[] out = new short[5];
        // Asking for more than is queued reads nothing, not a partial block, and leaves out
        // untouched, so out[4] stays 0 below.
        assertEquals(0, queue.read(out, 5));
        assertEquals(4, queue.read(out, 4));
        assertArrayEquals(new short[]{2, 3, 4, 5, 0}, out);
        // Six samples into a capacity of 4 keep the last four: 3, 4, 5, 6.
        queue.offer(new short[]{1, 2, 3, 4, 5, 6}, 0, 6);
        assertEquals(4, queue.read(out, 4));
        assertArrayEquals(new short[]{3, 4, 5, 6, 0}, out);
        // An offset plus length past the array's end is rejected, as is a capacity of 0.
        assertThrows(IllegalArgumentException.class, () -> queue.offer(new short[2], 1, 2));
        assertThrows(IllegalArgumentException.class, () -> new VoicePcmQueue(0));
    }

    @Test
    public void readsStopPastTheirLimit() throws Exception {
        // Exactly the limit is accepted; one byte more throws, with the Portuguese message shown
        // below.
        assertEquals(8, MobileUpdateClient.readLimited(new ByteArrayInputStream(new byte[8]), 8).length);
        IOException error = assertThrows(IOException.class,
                () -> MobileUpdateClient.readLimited(new ByteArrayInputStream(new byte[9]), 8));
        assertEquals("Resposta de atualização muito grande.", error.getMessage());
    }

    @Test
    public void displayKeepsItsSizeAndRunsAtMostAtSixtyHertz() {
        int[] widths = {1080, 1080, 720};
        int[] heights = {2400, 2400, 1600};
        // Mode 0 has the right size, and 60.0001 counts as 60. Mode 1 is 120 and mode 2 has the
        // wrong size, so 0 is the only match.
        assertEquals(0, DisplayRefreshPolicy.selectMode(1080, 2400, widths, heights, new float[]{60.0001f, 120f, 60f}));
        assertEquals(-1, DisplayRefreshPolicy.selectMode(1440, 3200, widths, heights, new float[]{60f, 60f, 60f}));
        // Modes 0 and 1 are above 60, and mode 2 has the wrong size, so no mode qualifies.
        assertEquals(-1, DisplayRefreshPolicy.selectMode(1080, 2400, widths, heights, new float[]{90f, 120f, 60f}));
        // Zero and NaN fall back to 60, rates above 60 are capped to 60, and lower rates pass
        // unchanged.
        assertEquals(60f, DisplayRefreshPolicy.capRefreshRate(0f), 0f);
        assertEquals(60f, DisplayRefreshPolicy.capRefreshRate(Float.NaN), 0f);
        assertEquals(60f, DisplayRefreshPolicy.capRefreshRate(120f), 0f);
        assertEquals(30f, DisplayRefreshPolicy.capRefreshRate(30f), 0f);
    }

    @Test
    public void keyboardRowSitsAboveTheInputBetweenTheInsets() {
        KeyboardAccessoryLayout plain = KeyboardAccessoryLayout.calculate(2000, 1000, 900, 40, 0, 60, 2f, false);
        assertEquals(96, plain.height);
        // The 96-high row ends 16 above 900. The message starts at 56, which is 40 plus a 16
        // margin, and ends 16 before 2000 minus 60.
        assertEquals(900 - 16 - 96, plain.top);
        assertEquals(56, plain.messageLeft);
        assertEquals(2000 - 60 - 16 - 56, plain.messageWidth);

        KeyboardAccessoryLayout whisper = KeyboardAccessoryLayout.calculate(2000, 1000, 900, 40, 0, 60, 2f, true);
        // Whispering puts a 320-wide recipient field where the message started; the message shifts
        // right by 320 plus 16 and keeps its right edge.
        assertEquals(56, whisper.recipientLeft);
        assertEquals(320, whisper.recipientWidth);
        assertEquals(56 + 320 + 16, whisper.messageLeft);
        assertEquals(plain.messageLeft + plain.messageWidth, whisper.messageLeft + whisper.messageWidth);

        KeyboardAccessoryLayout tight = KeyboardAccessoryLayout.calculate(2000, 1000, 100, 0, 40, 0, 2f, true);
        // Here 100 minus 16 minus 40 leaves a height of 44, and the top clamps to 40.
        assertEquals(44, tight.height);
        assertEquals(40, tight.top);

        KeyboardAccessoryLayout tiny = KeyboardAccessoryLayout.calculate(10, 10, 1, 5, 0, 5, 2f, true);
        // Even with tiny bounds, every size stays at least 1.
        assertTrue(tiny.height >= 1 && tiny.messageWidth >= 1 && tiny.recipientWidth >= 1);
    }
}
