/*
 * Throws ClassCastException for any non-null argument; null passes with no effect.
 */
package com.ixvinix.pt.adp.view;

public abstract class TypeChecks {
    public static void throwIfNotNull(Object o) {
        if (o != null) {
            throw new ClassCastException();
        }
    }
}
