package com.elvovia.ad.internal.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// A set of objects held weakly: objects that are collected drop out of it.
public class WeakReferenceSet<T> {

    public final List<WeakReference<T>> references = new ArrayList<>();

    // The objects still alive; cleared references are removed on the way.
    public Set<T> toSet() {
        Set<T> set = new HashSet<>();
        for (int i = this.references.size() - 1; i >= 0; i--) {
            T object = this.references.get(i).get();
            if (object == null) {
                this.references.remove(i);
            } else {
                set.add(object);
            }
        }
        return set;
    }
}
