package com.calnelia.lassopro;

/**
 * Stand-in for the host's IntValue: an integer that the host fills in for a module.
 */
public class IntValue {
  long value = 0;

  public int intValue() { return (int)value; }

  public long longValue() { return value; }

  public short shortValue() { return (short)value; }

  public byte byteValue() { return (byte)value; }

  public boolean booleanValue() { return value != 0; }
}
