// Stand-in for ML Kit's DownloadConditions (com.google.mlkit:translate is not served here).
// Models come from the machine's apertium, so there are no conditions to set.
package com.google.mlkit.common.model;

public class DownloadConditions {
    private DownloadConditions() {}

    public static class Builder {
        /**
         * These conditions are never read, because Translation ignores them, unlike ML Kit.
         */
        public DownloadConditions build() { return new DownloadConditions(); }
    }
}
