// Stand-in for the R8-renamed kotlin.math.MathKt; hands on to kotlin-stdlib.
package e.l;

import kotlin.math.MathKt;

public final class a_2 {

    public static int a(double value) {
        return MathKt.roundToInt(value);
    }
}
