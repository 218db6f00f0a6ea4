// Stand-in for Firebase's component dependency under its renamed (R8) name, as d_2 in the tree declares
// its dependencies (served by no registry): the interface depended on, and whether one instance or the
// set of all is wanted.
package com.google.firebase.components;

public final class t {

    final Class<?> anInterface;
    final boolean set;

    private t(Class<?> anInterface, boolean set) {
        this.anInterface = anInterface;
        this.set = set;
    }

    /** A required dependency on one instance of the interface. */
    public static t i(Class<?> anInterface) {
        return new t(anInterface, false);
    }

    /** A dependency on the set of all instances of the interface. */
    public static t j(Class<?> anInterface) {
        return new t(anInterface, true);
    }
}
