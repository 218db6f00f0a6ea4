// Stand-in for Firebase's heartbeat consumer marker under its renamed (R8) name, as d_2 in the tree
// asks the component container for the set of them (served by no registry).
package com.google.firebase.k;

public interface e_2 {
}
