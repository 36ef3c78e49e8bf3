// Stand-in for the R8-renamed kotlin.text.Charsets; hands on to kotlin-stdlib.
package e.o;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class c_2 {

    public static final Charset a = Charsets.UTF_8;
}
