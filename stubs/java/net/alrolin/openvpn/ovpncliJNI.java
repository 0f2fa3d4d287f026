/*
 * Maps counter handles to Java string lists in a static table; every entry point locks the class
 * and ignores self.
 */
package net.alrolin.openvpn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the JNI entry points of the OpenVPN 3 client library (libovpncli): only the
 * ClientAPI_StringVec members that ClientAPI_StringVec calls, kept in plain Java. A "pointer" is a
 * handle into a table of string lists.
 */
public class ovpncliJNI {
  private static class Vec {
    final ArrayList<String> items = new ArrayList<String>();
    long capacity = 0;
  }

  private static final Map<Long, Vec> vecs = new HashMap<Long, Vec>();
  private static long nextHandle = 1;

  private static synchronized Vec vec(long cPtr) {
    Vec v = vecs.get(cPtr);
    if (v == null) {
      // A deleted handle throws IllegalStateException here; the library's native code does not
      // check a freed pointer.
      throw new IllegalStateException("ClientAPI_StringVec already deleted");
    }
    return v;
  }

  public static synchronized long new_ClientAPI_StringVec__SWIG_0() {
    long handle = nextHandle++;
    vecs.put(handle, new Vec());
    return handle;
  }

  public static synchronized long new_ClientAPI_StringVec__SWIG_1(long reserve) {
    long handle = new_ClientAPI_StringVec__SWIG_0();
    vec(handle).capacity = reserve;
    return handle;
  }

  public static synchronized void delete_ClientAPI_StringVec(long cPtr) {
    vecs.remove(cPtr);
  }

  public static synchronized long ClientAPI_StringVec_size(long cPtr, ClientAPI_StringVec self) {
    return vec(cPtr).items.size();
  }

  public static synchronized long ClientAPI_StringVec_capacity(long cPtr, ClientAPI_StringVec self) {
    Vec v = vec(cPtr);
    return Math.max(v.capacity, v.items.size());
  }

  public static synchronized void ClientAPI_StringVec_reserve(long cPtr, ClientAPI_StringVec self, long n) {
    Vec v = vec(cPtr);
    v.capacity = Math.max(v.capacity, n);
  }

  public static synchronized boolean ClientAPI_StringVec_isEmpty(long cPtr, ClientAPI_StringVec self) {
    return vec(cPtr).items.isEmpty();
  }

  public static synchronized void ClientAPI_StringVec_clear(long cPtr, ClientAPI_StringVec self) {
    vec(cPtr).items.clear();
  }

  public static synchronized void ClientAPI_StringVec_add(long cPtr, ClientAPI_StringVec self, String x) {
    vec(cPtr).items.add(x);
  }

  public static synchronized String ClientAPI_StringVec_get(long cPtr, ClientAPI_StringVec self, int i) {
    return vec(cPtr).items.get(i);
  }

  public static synchronized void ClientAPI_StringVec_set(long cPtr, ClientAPI_StringVec self, int i, String val) {
    vec(cPtr).items.set(i, val);
  }
}
