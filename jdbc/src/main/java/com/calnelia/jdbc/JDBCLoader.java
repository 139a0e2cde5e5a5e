package com.calnelia.jdbc;

import com.calnelia.lassopro.LassoCall;
import com.calnelia.lassopro.LassoDSModule;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.sql.Driver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.naming.Context;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;

import org.osjava.sj.jndi.MemoryContext;

/**
 * The connector's start: the module that the host loads by name. It looks in the JDBC drivers
 * folder (the system property jdbc.drivers, by default JDBCDrivers in the working directory),
 * whose jars the host puts on the class path, and registers one JDBCDataSource per driver jar.
 * The system property jdbc.debug turns on the connector's log, on standard error.
 */
public class JDBCLoader extends LassoDSModule {
  final static int
    CONNECTION_POOL = 2,
    DRIVER          = 3,
    DATASOURCE      = 4;

  private static PrintWriter logWriter = isDebugging() ? new PrintWriter(System.err,true) : null;

  private static Context context = null;

  public void registerLassoModule() {
    String folder = System.getProperty("jdbc.drivers","JDBCDrivers");
    File[] files = new File(folder).listFiles();
    if (files == null) {
      LassoCall.log(0,"JDBC drivers folder not found: "+folder);
      return;
    }
    for (int i = 0; i < files.length; i++) {
      if (!files[i].getName().endsWith(".jar")) continue;
      try {
        Vector found = findClasses(files[i]);
        if (found.size() == 0) continue;
        DriverClassInfo first = (DriverClassInfo)found.get(0);
        new JDBCDataSource(first.getDriver(),first.getType(),files[i].getPath(),found).registerLassoModule();
      }
      catch (Exception e) {
        LassoCall.log(0,"Could not load JDBC driver file "+files[i]+": "+e);
      }
    }
  }

  // The public concrete Driver, ConnectionPoolDataSource and DataSource classes of a jar, in that order
  private static Vector findClasses(File file) throws Exception {
    Vector drivers = new Vector(), pools = new Vector(), sources = new Vector();
    JarFile jar = new JarFile(file);
    Enumeration e = jar.entries();
    while (e.hasMoreElements()) {
      String name = ((JarEntry)e.nextElement()).getName();
      if (!name.endsWith(".class") || name.indexOf('-') >= 0) continue;
      Class c;
      try {
        c = Class.forName(name.substring(0,name.length()-6).replace('/','.'),false,JDBCLoader.class.getClassLoader());
      }
      catch (Throwable t) {
        continue;
      }
      if (!Modifier.isPublic(c.getModifiers()) || Modifier.isAbstract(c.getModifiers())) continue;
      if (Driver.class.isAssignableFrom(c)) drivers.add(new DriverClassInfo(c,DRIVER));
      else if (ConnectionPoolDataSource.class.isAssignableFrom(c)) pools.add(new DriverClassInfo(c,CONNECTION_POOL));
      else if (DataSource.class.isAssignableFrom(c)) sources.add(new DriverClassInfo(c,DATASOURCE));
    }
    jar.close();
    drivers.addAll(pools);
    drivers.addAll(sources);
    return drivers;
  }

  static boolean isDebugging() {
    return Boolean.getBoolean("jdbc.debug");
  }

  static PrintWriter getLogWriter() {
    return logWriter;
  }

  static synchronized Context getContext() {
    if (context == null) context = new MemoryContext(new Hashtable());
    return context;
  }
}
