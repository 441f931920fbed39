/*
 * Connects this class to the Clojure namespace com.talbenia.offload.stream-runner, loading it when
 * the class initializes. equals, toString, hashCode, clone and main each look up a same-named var
 * prefixed with a hyphen at call time and pass this instance, plus the other object for equals, to
 * the function found there. With no function bound, the Object methods use the superclass
 * behaviour and main throws UnsupportedOperationException.
 */
package com.talbenia.offload;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

public class stream_runner {
  private static final Var mainVar = Var.internPrivate("com.talbenia.offload.stream-runner", "-main");
  private static final Var equalsVar = Var.internPrivate("com.talbenia.offload.stream-runner", "-equals");
  private static final Var toStringVar = Var.internPrivate("com.talbenia.offload.stream-runner", "-toString");
  private static final Var hashCodeVar = Var.internPrivate("com.talbenia.offload.stream-runner", "-hashCode");
  private static final Var cloneVar = Var.internPrivate("com.talbenia.offload.stream-runner", "-clone");

  static {
    try {
      // The resource path uses the underscore form of the name, while the vars above use the
      // hyphenated namespace name.
      Util.loadWithClass("/com/talbenia/offload/stream_runner", stream_runner.class);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    IFn fn = (IFn)(equalsVar.isBound() ? equalsVar.get() : null);
    if (fn != null) {
      return (Boolean)fn.invoke(this,obj);
    }else {
      return super.equals(obj);
    }
  }

  @Override
  public String toString() {
    IFn fn = (IFn)(toStringVar.isBound() ? toStringVar.get() : null);
    if (fn != null) {
      return (String)fn.invoke(this);
    }else {
      return super.toString();
    }
  }

  @Override
  public int hashCode() {
    IFn fn = (IFn)(hashCodeVar.isBound() ? hashCodeVar.get() : null);
    if (fn != null) {
      return ((Number)fn.invoke(this)).intValue();
    }else {
      return super.hashCode();
    }
  }

  @Override
  public Object clone() {
    try {
      IFn fn = (IFn)(cloneVar.isBound() ? cloneVar.get() : null);
      if (fn != null) {
        return fn.invoke(this);
      }else { 
        return super.clone();
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public static void main(String[] args) {
    IFn main = (IFn)(mainVar.isBound() ? mainVar.get() : null);
    if (main != null) {
      main.applyTo(RT.seq(args));
    }else {
      throw new UnsupportedOperationException("com.talbenia.offload.stream-runner/-main not defined");
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
}
