// Stand-in for the R8-renamed Kotlin collection functions (kotlin.collections.CollectionsKt);
// each member hands on to kotlin-stdlib.
package e.h;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class h {

    @SafeVarargs
    public static <T> List<T> a(T... elements) {
        return CollectionsKt.listOf(elements);
    }

    @SafeVarargs
    public static <T> List<T> b(T... elements) {
        return CollectionsKt.mutableListOf(elements);
    }

    public static Object a(List list) {
        return CollectionsKt.first(list);
    }

    public static Comparable a(Iterable iterable) {
        return CollectionsKt.maxOrNull((Iterable<Comparable>) iterable);
    }

    public static Comparable b(Iterable iterable) {
        return CollectionsKt.minOrNull((Iterable<Comparable>) iterable);
    }
}
