/*
 * Wraps a native vector of strings, and every operation forwards the stored native pointer and
 * this object to a static ovpncliJNI call. Native memory is freed only when the ownership flag is
 * set, and delete zeroes the pointer afterwards.
 */
package net.alrolin.openvpn;

public class ClientAPI_StringVec {
	 /**
	  * True only while this wrapper must free the native vector. Both public constructors set it.
	  */
	 protected transient boolean swigCMemOwn;
	 private transient long cPtr;

	 protected ClientAPI_StringVec(long cPtr, boolean cMemoryOwn) {
	   swigCMemOwn = cMemoryOwn;
	   this.cPtr = cPtr;
	 }

	 /**
	  * A null wrapper yields 0, a null native pointer.
	  */
	 protected static long getCPtr(ClientAPI_StringVec obj) {
	   return (obj == null) ? 0 : obj.cPtr;
	 }

	 /**
	  * Frees the native vector at garbage collection if delete was never called.
	  */
	 protected void finalize() {
	   delete();
	 }

	 public synchronized void delete() {
	   if (cPtr != 0) {
	     if (swigCMemOwn) {
	       // The flag is cleared before freeing so that a repeated delete cannot free twice.
	       swigCMemOwn = false;
	       ovpncliJNI.delete_ClientAPI_StringVec(cPtr);
	     }
	     cPtr = 0;
	   }
	 }

	 public ClientAPI_StringVec() {
	   this(ovpncliJNI.new_ClientAPI_StringVec__SWIG_0(), true);
	 }

	 public ClientAPI_StringVec(long reserve) {
	   this(ovpncliJNI.new_ClientAPI_StringVec__SWIG_1(reserve), true);
	 }

	 public long size() {
	   return ovpncliJNI.ClientAPI_StringVec_size(cPtr, this);
	 }

	 public long capacity() {
	   return ovpncliJNI.ClientAPI_StringVec_capacity(cPtr, this);
	 }

	 public void reserve(long n) {
	   ovpncliJNI.ClientAPI_StringVec_reserve(cPtr, this, n);
	 }

	 public boolean isEmpty() {
	   return ovpncliJNI.ClientAPI_StringVec_isEmpty(cPtr, this);
	 }

	 public void clear() {
	   ovpncliJNI.ClientAPI_StringVec_clear(cPtr, this);
	 }

	 public void add(String x) {
	   ovpncliJNI.ClientAPI_StringVec_add(cPtr, this, x);
	 }

	 public String get(int i) {
	   return ovpncliJNI.ClientAPI_StringVec_get(cPtr, this, i);
	 }

	 public void set(int i, String val) {
	   ovpncliJNI.ClientAPI_StringVec_set(cPtr, this, i, val);
	 }

}
