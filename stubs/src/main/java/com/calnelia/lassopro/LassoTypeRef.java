package com.calnelia.lassopro;

/**
 * Stand-in for the host's LassoTypeRef: a reference to one host value. The value is a String,
 * Long (integer), Double (decimal), Boolean, null, Vector (array), Object[2] (pair) or
 * LinkedHashMap (map); LassoCall's type calls make and read it.
 */
public class LassoTypeRef {
  Object value = null;

  public boolean isNull() { return value == null; }

  public String toString() { return format(value); }

  static String format(Object v) {
    if (v instanceof String) return "'" + v + "'";
    if (v instanceof Object[]) return "pair(" + format(((Object[])v)[0]) + "=" + format(((Object[])v)[1]) + ")";
    if (v instanceof java.util.Map) {
      StringBuffer buf = new StringBuffer("map(");
      java.util.Iterator it = ((java.util.Map)v).entrySet().iterator();
      while (it.hasNext()) {
        java.util.Map.Entry e = (java.util.Map.Entry)it.next();
        buf.append(format(e.getKey())).append('=').append(format(e.getValue())).append(it.hasNext() ? ", " : "");
      }
      return buf.append(')').toString();
    }
    if (v instanceof java.util.Vector) {
      StringBuffer buf = new StringBuffer("array(");
      for (int i = 0; i < ((java.util.Vector)v).size(); i++) {
        buf.append(i > 0 ? ", " : "").append(format(((java.util.Vector)v).get(i)));
      }
      return buf.append(')').toString();
    }
    return String.valueOf(v);
  }
}
