// Stand-in for the store's licensing library's policy (ProGuard name "u"), written for this project:
// only the members the app calls. a(boolean) sets debug mode, b() reports debug mode, c() reports
// whether access is allowed, which it never is here.
package com.android.vending.licensing;

import android.content.Context;

public class u {
    private boolean debug;

    public u(Context context, AESObfuscator obfuscator) {
    }

    public void a(boolean debug) {
        this.debug = debug;
    }

    public boolean b() {
        return debug;
    }

    public boolean c() {
        return false;
    }
}
