package com.calnelia.lassopro;

/**
 * Stand-in for the host's LassoValue: a name, a data string and a type code, as the host and a
 * module hand them to each other.
 */
public class LassoValue {
  private String name = null, data = null;

  private int type = 0;

  public String name() { return name; }

  public String data() { return data; }

  public int type() { return type; }

  public void setName(String name) { this.name = name; }

  public void setData(String data) { this.data = data; }

  public void setType(int type) { this.type = type; }

  public boolean isEmpty() { return name == null && data == null; }

  public String toString() { return name + "=" + data; }
}
