package com.calnelia.lassopro;

/**
 * Stand-in for the host's LassoDSModule: a module that the host loads by name and asks to
 * register itself.
 */
public abstract class LassoDSModule {
  public abstract void registerLassoModule();
}
