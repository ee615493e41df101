// Stand-in for ML Kit's TranslatorOptions (com.google.mlkit:translate is not served here).
package com.google.mlkit.nl.translate;

public class TranslatorOptions {
    final String source, target;

    private TranslatorOptions(String source, String target) { this.source = source; this.target = target; }

    public static class Builder {
        private String source, target;
        public Builder setSourceLanguage(String code) { source = code; return this; }
        public Builder setTargetLanguage(String code) { target = code; return this; }
        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
