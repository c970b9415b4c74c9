// Stand-in for the Play licensing library's AESObfuscator, written for this project: only the
// constructor the app calls. It keeps its arguments and encrypts nothing.
package com.android.vending.licensing;

public class AESObfuscator {
    final byte[] salt;
    final String packageName;
    final String deviceId;

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
