package com.calnelia.lassopro;

/**
 * Stand-in for the host's FloatValue: a decimal that the host fills in for a module.
 */
public class FloatValue {
  double value = 0;

  public float floatValue() { return (float)value; }

  public double doubleValue() { return value; }
}
