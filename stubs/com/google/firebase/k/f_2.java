// Stand-in for Firebase's heartbeat info interface under its renamed (R8) name, as d_2 in the tree
// implements it (Firebase's renamed internals are served by no registry).
package com.google.firebase.k;

public interface f_2 {

    /** Which heartbeats are due for a tag. */
    enum a {
        NONE, SDK, GLOBAL, COMBINED
    }

    a a(String heartbeatTag);
}
