// Stand-in for the store's licensing library's AESObfuscator, written for this project: only the
// constructor the app calls. It encrypts nothing.
package com.android.vending.licensing;

public class AESObfuscator {
    /**
     * The library's constructor derives an AES key from these three values; this one ignores them.
     */
    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
    }
}
