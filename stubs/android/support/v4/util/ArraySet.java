// Stand-in for the Android Support Library's android.support.v4.util.ArraySet: a Set.
package android.support.v4.util;

import java.util.LinkedHashSet;

public final class ArraySet<E> extends LinkedHashSet<E> {
}
