// Stand-in for Firebase's lazy provider under its renamed (R8) name, as d_2 in the tree uses it (served
// by no registry): asks the given provider once, on the first get(), and keeps the value.
package com.google.firebase.components;

import com.google.firebase.l.b;

public class v<T> implements b<T> {

    private b<T> provider;
    private volatile T value;

    public v(b<T> provider) {
        this.provider = provider;
    }

    @Override
    public T get() {
        T result = value;
        if (result == null) {
            synchronized (this) {
                result = value;
                if (result == null) {
                    result = provider.get();
                    value = result;
                    provider = null;
                }
            }
        }
        return result;
    }
}
