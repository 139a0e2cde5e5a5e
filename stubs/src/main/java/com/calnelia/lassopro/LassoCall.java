/*
 * Answers a module's calls from fields set beforehand and records what the module sends back.
 * Getters such as getTableName or getSkipRows copy a request field into the LassoValue or IntValue
 * passed in, and return NO when that field is empty or below zero. Tag parameters sit in one
 * Vector of name and value pairs, found by index or by a case-insensitive name. A name that is not
 * found passes NO on as the index, so the lookup also gives NO. The type calls store plain Java
 * objects in a LassoTypeRef. The typeGet and array readers return NO when the held object is of
 * another kind.
 */
package com.calnelia.lassopro;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Stand-in for the host's LassoCall: one request from the host to a data-source module, and the
 * module's answer back. The host fills the public request fields and reads the answer fields.
 * Int results follow the host's convention: 0 means yes, found or done, anything else no.
 */
public class LassoCall {
  final static int NO = -1;

  // The request
  public String host = "", hostProperties = "", hostSchema = "", user = "", password = "";
  public int hostID = 0;
  public String database = "", table = "", schema = "";
  public int skipRows = -1, maxRows = -1; // below 0: not given
  public boolean statementOnly = false;
  public Object dsConnection = null;
  Vector tagParams = new Vector(); // Object[] { name, or null when unnamed; LassoTypeRef }

  // The answer
  public String resultMessage = null, actionStatement = null;
  public int resultCode = 0, rowsFound = -1;
  public Vector columnInfo = new Vector(); // Object[] { name, nullable, type, access }
  public Vector resultRows = new Vector(); // String[]
  public Vector dataSourceResults = new Vector(); // String
  public LassoTypeRef tagValue = null;

  /** Adds a tag parameter; an unnamed one has a null name. */
  public void addTagParam(String name, LassoTypeRef value) {
    tagParams.add(new Object[] { name, value });
  }

  public static void log(int level, String message) {
    System.err.println("[host log " + level + "] " + message);
  }

  private static int found(LassoValue v, String data) {
    if (v != null) v.setData(data);
    return data != null && data.length() > 0 ? 0 : NO;
  }

  public int getDataHost(LassoValue host, LassoValue auth) {
    return getDataHost(host, null, auth);
  }

  public int getDataHost(LassoValue host, LassoValue schema, LassoValue auth) {
    if (host != null) {
      host.setName(this.host);
      host.setData(hostProperties);
    }
    if (schema != null) schema.setName(hostSchema);
    if (auth != null) {
      auth.setName(user);
      auth.setData(password);
    }
    return this.host.length() > 0 ? 0 : NO;
  }

  public int getDataHostID(IntValue id) {
    id.value = hostID;
    return 0;
  }

  public int getDataSourceName(LassoValue name, LassoValue unused1, LassoValue unused2) {
    return found(name, database);
  }

  public int getTableName(LassoValue name) { return found(name, table); }

  public int getSchemaName(LassoValue name) { return found(name, schema); }

  public int getSkipRows(IntValue iv) {
    iv.value = skipRows;
    return skipRows < 0 ? NO : 0;
  }

  public int getMaxRows(IntValue iv) {
    iv.value = maxRows;
    return maxRows < 0 ? NO : 0;
  }

  public int getIsStatementOnly() { return statementOnly ? 0 : NO; }

  public Object getDSConnection() { return dsConnection; }

  // The stand-in's requests carry no search, return or sort columns.
  public int getPrimaryKeyColumn(LassoValue col) { return NO; }

  public int getInputColumnCount(IntValue iv) { iv.value = 0; return 0; }

  public int getInputColumn(int i, LassoValue col) { return NO; }

  public int getLogicalOp(IntValue iv) { iv.value = 0; return 0; }

  public int getReturnColumnCount(IntValue iv) { iv.value = 0; return 0; }

  public int getReturnColumn(int i, LassoValue col) { return NO; }

  public int getSortColumnCount(IntValue iv) { iv.value = 0; return 0; }

  public int getSortColumn(int i, LassoValue col) { return NO; }

  public int getTagParamCount(IntValue iv) {
    iv.value = tagParams.size();
    return 0;
  }

  private static String text(Object v) { return v == null ? null : v.toString(); }

  public int getTagParam(int i, LassoValue val) {
    if (i < 0 || i >= tagParams.size()) return NO;
    Object[] p = (Object[])tagParams.get(i);
    String data = text(((LassoTypeRef)p[1]).value);
    val.setName(p[0] == null ? data : (String)p[0]);
    val.setData(data);
    return 0;
  }

  public int getTagParam2(int i, LassoTypeRef ref) {
    if (i < 0 || i >= tagParams.size()) return NO;
    ref.value = ((LassoTypeRef)((Object[])tagParams.get(i))[1]).value;
    return 0;
  }

  private int indexOf(String name) {
    for (int i = 0; i < tagParams.size(); i++) {
      if (name.equalsIgnoreCase((String)((Object[])tagParams.get(i))[0])) return i;
    }
    return NO;
  }

  public int tagParamIsDefined(String name) { return indexOf(name) < 0 ? NO : 0; }

  public int findTagParam(String name, LassoValue val) { return getTagParam(indexOf(name), val); }

  public int findTagParam2(String name, LassoTypeRef ref) { return getTagParam2(indexOf(name), ref); }

  public int setResultMessage(String message) {
    resultMessage = message;
    return 0;
  }

  public int setResultCode(int code) {
    resultCode = code;
    return 0;
  }

  public int setActionStatement(String statement) {
    actionStatement = statement;
    return 0;
  }

  public int setNumRowsFound(int rows) {
    rowsFound = rows;
    return 0;
  }

  public int addColumnInfo(String name, int nullable, int type, int access) {
    columnInfo.add(new Object[] { name, new Integer(nullable), new Integer(type), new Integer(access) });
    return 0;
  }

  public int addResultRow(String[] row) {
    resultRows.add(row.clone());
    return 0;
  }

  public int addDataSourceResult(String result) {
    dataSourceResults.add(result);
    return 0;
  }

  public int returnTagValue(LassoTypeRef ref) {
    tagValue = new LassoTypeRef();
    tagValue.value = ref.value;
    return 0;
  }

  // Host values: each alloc takes the given values as they are at the call.
  public int typeAllocString(LassoTypeRef ref, String s) { ref.value = s; return 0; }

  public int typeAllocInteger(LassoTypeRef ref, long l) { ref.value = new Long(l); return 0; }

  public int typeAllocDecimal(LassoTypeRef ref, double d) { ref.value = new Double(d); return 0; }

  public int typeAllocBoolean(LassoTypeRef ref, boolean b) { ref.value = Boolean.valueOf(b); return 0; }

  public int typeAllocNull(LassoTypeRef ref) { ref.value = null; return 0; }

  public int typeAllocReference(LassoTypeRef ref, LassoTypeRef to) { ref.value = to.value; return 0; }

  public int typeAllocArray(LassoTypeRef ref, LassoTypeRef[] elements) {
    Vector v = new Vector();
    for (int i = 0; elements != null && i < elements.length; i++) v.add(elements[i].value);
    ref.value = v;
    return 0;
  }

  public int typeAllocPair(LassoTypeRef ref, LassoTypeRef first, LassoTypeRef second) {
    ref.value = new Object[] { first.value, second.value };
    return 0;
  }

  public int typeAllocMap(LassoTypeRef ref, LassoTypeRef[] keys, LassoTypeRef[] values) {
    LinkedHashMap map = new LinkedHashMap();
    for (int i = 0; i < keys.length; i++) map.put(keys[i].value, values[i].value);
    ref.value = map;
    return 0;
  }

  public int typeGetName(LassoTypeRef ref, LassoValue val) {
    Object v = ref.value;
    val.setName(v == null ? "null" : v instanceof String ? "string" : v instanceof Boolean ? "boolean"
        : v instanceof Double ? "decimal" : v instanceof Long ? "integer" : v instanceof Vector ? "array"
        : v instanceof Object[] ? "pair" : "map");
    return 0;
  }

  public int typeGetString(LassoTypeRef ref, LassoValue val) {
    Object v = ref.value;
    if (!(v instanceof String || v instanceof Number || v instanceof Boolean)) return NO;
    val.setName(v.toString());
    val.setData(v.toString());
    return 0;
  }

  public int typeGetInteger(LassoTypeRef ref, IntValue iv) {
    if (!(ref.value instanceof Long)) return NO;
    iv.value = ((Long)ref.value).longValue();
    return 0;
  }

  public int typeGetBoolean(LassoTypeRef ref, IntValue iv) {
    if (!(ref.value instanceof Boolean)) return NO;
    iv.value = ((Boolean)ref.value).booleanValue() ? 1 : 0;
    return 0;
  }

  public int typeGetDecimal(LassoTypeRef ref, FloatValue fv) {
    if (!(ref.value instanceof Number)) return NO;
    fv.value = ((Number)ref.value).doubleValue();
    return 0;
  }

  public int arrayGetSize(LassoTypeRef ref, IntValue iv) {
    if (!(ref.value instanceof Vector)) return NO;
    iv.value = ((Vector)ref.value).size();
    return 0;
  }

  public int arrayGetElement(LassoTypeRef ref, int i, LassoTypeRef element) {
    if (!(ref.value instanceof Vector) || i < 0 || i >= ((Vector)ref.value).size()) return NO;
    element.value = ((Vector)ref.value).get(i);
    return 0;
  }

  public int arraySetElement(LassoTypeRef ref, int i, LassoTypeRef element) {
    if (!(ref.value instanceof Vector) || i < 0 || i > ((Vector)ref.value).size()) return NO;
    Vector v = (Vector)ref.value;
    if (i == v.size()) v.add(element.value);
    else v.set(i, element.value);
    return 0;
  }
}
