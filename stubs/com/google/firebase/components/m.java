// Stand-in for Firebase's component and its builder under their renamed (R8) names, as d_2 in the tree
// builds its component (served by no registry): the interface provided, its dependencies and the factory
// that makes the instance from a container.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class m<T> {

    /** What a factory reads its dependencies from. */
    public interface Container {
        <X> X a(Class<X> anInterface);

        <X> Set<X> b(Class<X> anInterface);
    }

    /** Makes the component's instance. */
    public interface Factory<T> {
        T create(Container container);
    }

    private final Class<T> anInterface;
    private final List<t> dependencies;
    private final Factory<T> factory;

    private m(Class<T> anInterface, List<t> dependencies, Factory<T> factory) {
        this.anInterface = anInterface;
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.factory = factory;
    }

    /** A builder of a component that provides the given interface. */
    public static <T> b<T> a(Class<T> anInterface) {
        return new b<>(anInterface);
    }

    public static final class b<T> {

        private final Class<T> anInterface;
        private final List<t> dependencies = new ArrayList<>();
        private Factory<T> factory;

        private b(Class<T> anInterface) {
            this.anInterface = anInterface;
        }

        /** Adds a dependency; a component may not depend on what it provides. */
        public b<T> b(t dependency) {
            if (dependency.anInterface == anInterface) {
                throw new IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.");
            }
            dependencies.add(dependency);
            return this;
        }

        public b<T> f(Factory<T> factory) {
            this.factory = factory;
            return this;
        }

        public m<T> d() {
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory.");
            }
            return new m<>(anInterface, new ArrayList<>(dependencies), factory);
        }
    }
}
