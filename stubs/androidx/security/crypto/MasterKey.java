// Stand-in for androidx.security:security-crypto's MasterKey, which only Google's own repository
// serves: the members the provider calls, holding no key (see EncryptedSharedPreferences).
package androidx.security.crypto;

import android.content.Context;

/**
 * Builder ignores arguments; the library's build creates Keystore keys.
 */
public final class MasterKey {
    public enum KeyScheme { AES256_GCM }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setKeyScheme(KeyScheme keyScheme) {
            return this;
        }

        public MasterKey build() {
            return new MasterKey();
        }
    }
}
