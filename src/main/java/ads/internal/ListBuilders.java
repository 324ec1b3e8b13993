/*
 * Appends every element of an Iterable to an ImmutableList2 and rejects nulls all-or-nothing: at
 * the first null, every element added by this call is removed before the NullPointerException is
 * thrown. A TypeMarker source is instead added in one addAll with no per-element null check.
 * Collection sources pre-grow an ArrayList or jb2 target, and random-access lists are walked by
 * index rather than through an iterator.
 */
package ads.internal;

import ads_mobile_sdk.jb2;
import ads_mobile_sdk.o51;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

public abstract class ListBuilders implements Cloneable {

  public static void addAllNonNull(
      final Iterable iterable, final ImmutableList2 immutableList2) {
    o51.a(iterable);
    if (iterable instanceof TypeMarker) {
      immutableList2.addAll((Collection) iterable);
      return;
    }
    if (iterable instanceof Collection) {
      // Reserves the current size plus the incoming count; for example, 3 existing plus 5 incoming
      // reserves 8.
      int n = ((Collection) iterable).size();
      if (immutableList2 instanceof ArrayList) {
        ((ArrayList) immutableList2).ensureCapacity(immutableList2.size() + n);
      } else if (immutableList2 instanceof jb2) {
        ((jb2) immutableList2).b(immutableList2.size() + n);
      }
    }
    // n2 records the size before any add; throwNullElement rolls the list back to that point.
    final int n2 = immutableList2.size();
    if (iterable instanceof List && iterable instanceof RandomAccess) {
      final List list = (List) iterable;
      final int j = list.size();
      for (int i = 0; i < j; i++) {
        final Object get = list.get(i);
        if (get == null) throwNullElement(n2, immutableList2);
        immutableList2.add(get);
      }
      return;
    }
    final Iterator iterator = iterable.iterator();
    while (iterator.hasNext()) {
      final Object next = (Object) iterator.next();
      if (next == null) throwNullElement(n2, immutableList2);
      immutableList2.add(next);
    }
  }

  // Drops the elements added since the given size, then reports the null element.
  public static void throwNullElement(
      final int n, final ImmutableList2 immutableList2) {
    // The index is relative to this call. With n=3, if a null is met once the list has grown to 5,
    // the message reports index 2, the third incoming element.
    final String str =
        "Element at index " + (immutableList2.size() - n) + " is null.";
    // Removing from the end down to n keeps lower indices from shifting during the removal.
    for (int i = immutableList2.size() - 1; i >= n; --i)
      immutableList2.remove(i);
    throw new NullPointerException(str);
  }
}
