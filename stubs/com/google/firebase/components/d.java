package com.google.firebase.components;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in written from its callers for the (unavailable) library type of this name: a component,
 * that is the type it provides, the dependencies it needs and the factory that makes it.
 */
public final class d<T> {
  private final Class<T> a;
  private final Set<n> b;
  private final g c;
  private final boolean e;

  private d(Class<T> type, Set<n> dependencies, g factory, boolean intoSet) {
    this.a = type;
    this.b = Collections.unmodifiableSet(new LinkedHashSet<n>(dependencies));
    this.c = factory;
    this.e = intoSet;
  }

  /** Starts a component that provides {@code type}. */
  public static <T> b_2<T> a(Class<T> type) {
    return new b_2<T>(type, false);
  }

  /** The given instance, with no dependencies, as one member of the set of {@code type}. */
  public static <T> d<T> g(final T instance, Class<T> type) {
    return h(type).f(new g() {
      @Override
      public Object a(e container) {
        return instance;
      }
    }).d();
  }

  /** Starts a component whose instance is one member of the set of {@code type}. */
  public static <T> b_2<T> h(Class<T> type) {
    return new b_2<T>(type, true);
  }

  public Class<T> getType() {
    return a;
  }

  public Set<n> getDependencies() {
    return b;
  }

  public g getFactory() {
    return c;
  }

  /** Whether the instance goes into the set of its type rather than being the one instance. */
  public boolean isIntoSet() {
    return e;
  }

  /** Builder of a component. */
  public static final class b_2<T> {
    private final Class<T> a;
    private final Set<n> b = new LinkedHashSet<n>();
    private g c;
    private final boolean e;

    private b_2(Class<T> type, boolean intoSet) {
      this.a = type;
      this.e = intoSet;
    }

    /** Adds a dependency. */
    public b_2<T> b(n dependency) {
      b.add(dependency);
      return this;
    }

    /** Sets the factory. */
    public b_2<T> f(g factory) {
      c = factory;
      return this;
    }

    /** Builds the component. */
    public d<T> d() {
      return new d<T>(a, b, c, e);
    }
  }
}
