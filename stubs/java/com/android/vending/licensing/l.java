// Stand-in for the store's licensing library's result callback (ProGuard name "l"), written for this
// project: only the members the app calls. a() = allow, b() = don't allow, c() = application error.
package com.android.vending.licensing;

public interface l {
    void a();

    void b();

    void c();
}
