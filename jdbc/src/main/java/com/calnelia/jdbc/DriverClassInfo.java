package com.calnelia.jdbc;

/**
 * A class found in a JDBC driver file, with its type: JDBCLoader's DRIVER,
 * CONNECTION_POOL or DATASOURCE.
 */
class DriverClassInfo {
  private Class driver;

  private int type;

  DriverClassInfo(Class driver,int type) {
    this.driver = driver;
    this.type = type;
  }

  Class getDriver() {
    return driver;
  }

  int getType() {
    return type;
  }
}
