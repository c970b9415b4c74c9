// Stand-in for the store's licensing library's checker (ProGuard name "h"), written for this project:
// only the members the app calls. There is no store here, so a(l) always refuses: it answers
// "don't allow" (l.b()). a() releases nothing.
package com.android.vending.licensing;

import android.content.Context;

public class h {
    /**
     * Ignores all its arguments, whereas the library's checker decodes the public key and rejects
     * an invalid one.
     */
    public h(Context context, u policy, String publicKey) {
    }

    public void a(l callback) {
        callback.b();
    }

    public void a() {
    }
}
