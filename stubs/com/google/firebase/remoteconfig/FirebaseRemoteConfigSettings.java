// Stand-in for Firebase remote config settings (com.google.firebase.remoteconfig).
package com.google.firebase.remoteconfig;

/**
 * Has no public isDeveloperModeEnabled getter, unlike Firebase; the flag is package-visible only.
 */
public class FirebaseRemoteConfigSettings {
    final boolean developerMode;

    private FirebaseRemoteConfigSettings(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public static class Builder {
        private boolean developerMode;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerMode = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(developerMode);
        }
    }
}
