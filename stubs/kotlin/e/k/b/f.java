// Stand-in for the R8-renamed kotlin.jvm.internal.Intrinsics; each member hands on to kotlin-stdlib.
package e.k.b;

import kotlin.jvm.internal.Intrinsics;

public final class f {

    public static void b(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static void a(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void a() {
        Intrinsics.throwJavaNpe();
    }

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
