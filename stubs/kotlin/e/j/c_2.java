// Stand-in for the R8-renamed kotlin.io.TextStreamsKt; hands on to kotlin-stdlib.
package e.j;

import java.net.URL;

import kotlin.io.TextStreamsKt;

public final class c_2 {

    public static byte[] a(URL url) {
        return TextStreamsKt.readBytes(url);
    }
}
