/*
 * A public field replaces the real class's isDeveloperModeEnabled() getter.
 */
package com.google.firebase.remoteconfig;

/** Stand-in for the Firebase Remote Config settings: keeps the developer-mode flag. */
public class FirebaseRemoteConfigSettings {
    public final boolean developerModeEnabled;

    FirebaseRemoteConfigSettings(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public static class Builder {
        boolean developerModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(developerModeEnabled);
        }
    }
}
