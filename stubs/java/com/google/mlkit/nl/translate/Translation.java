// Stand-in for ML Kit's Translation (com.google.mlkit:translate is not served here).
// Its translators hand the work on to Debian's apertium, one process per text, off the main thread.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Translation {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private Translation() {}

    public static Translator getClient(TranslatorOptions options) {
        String mode = TranslateLanguage.mode(options.source, options.target);
        return new Translator() {
            @Override public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
                // The conditions are ignored and nothing is downloaded: the task succeeds at once
                // when apertium has a mode, unlike ML Kit.
                return mode != null ? Tasks.forResult(null) : Tasks.forException(new IllegalStateException(
                        "apertium has no mode from " + options.source + " to " + options.target));
            }
            @Override public Task<String> translate(String text) {
                return Tasks.call(worker, () -> {
                    if (mode == null) throw new IllegalStateException("no model for " + options.target);
                    return apertium(mode, text);
                });
            }
            // Nothing is freed here, and the shared worker thread outlives every translator.
            @Override public void close() {}
        };
    }

    private static String apertium(String mode, String text) throws Exception {
        Process p = new ProcessBuilder("apertium", "-u", mode).redirectErrorStream(false).start();
        try (OutputStream os = p.getOutputStream()) { os.write(text.getBytes(StandardCharsets.UTF_8)); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) { in.transferTo(out); }
        if (p.waitFor() != 0) throw new IllegalStateException("apertium " + mode + " failed");
        return out.toString(StandardCharsets.UTF_8).trim();
    }
}
