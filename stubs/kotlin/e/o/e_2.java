// Stand-in for the R8-renamed kotlin.text.StringsKt; each member hands on to kotlin-stdlib.
package e.o;

import java.util.List;

import kotlin.text.StringsKt;

public final class e_2 {

    public static boolean a(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** Kotlin's split with default arguments: bit 2 of mask defaults ignoreCase, bit 4 limit. */
    public static List<String> a(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return StringsKt.split(text, delimiters, (mask & 2) == 0 && ignoreCase, (mask & 4) == 0 ? limit : 0);
    }
}
