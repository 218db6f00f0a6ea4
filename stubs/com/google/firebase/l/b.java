// Stand-in for Firebase's Provider interface under its renamed (R8) name, as d_2 in the tree uses it
// (served by no registry).
package com.google.firebase.l;

public interface b<T> {

    T get();
}
