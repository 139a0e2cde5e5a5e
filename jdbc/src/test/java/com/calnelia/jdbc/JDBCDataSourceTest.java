/*
 * Exercises the JDBC connector end to end against a live PostgreSQL database. Before each test the
 * host's jdbc_drivers registry is emptied and JDBCLoader is loaded again. Each test then builds a
 * LassoCall request with call, sends it to the org.postgresql module through LassoHost.send by way
 * of send or run, and checks the answer fields the module fills in: resultRows, columnInfo,
 * rowsFound, tagValue and dataSourceResults. The people table is built once per class, and every
 * test leaves its three rows as it found them. The static field lost is shared between FlakyDriver
 * and one test, so that a single connection failure can be injected.
 */
package com.calnelia.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnelia.lassopro.LassoCall;
import com.calnelia.lassopro.LassoHost;
import com.calnelia.lassopro.LassoTypeRef;
import com.calnelia.lassopro.LassoValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NameNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The connector's actions through the module that JDBCLoader registers with the stand-in host,
 * against the PostgreSQL server that test.sh starts.
 */
public class JDBCDataSourceTest {
  /**
   * These values are read when the class initializes, so a missing environment variable makes URL
   * null and initialization fails at the next line. No test then runs.
   */
  static final String URL = System.getenv("BACKEND_PG_URL"), USER = System.getenv("BACKEND_PG_USER"),
      PASSWORD = System.getenv("BACKEND_PG_PASSWORD"), MODULE = "org.postgresql";
  static final String DATABASE = URL.substring(URL.lastIndexOf('/')+1), SERVER = URL.replaceAll("^jdbc:postgresql://([^/]+)/.*$","$1");
  /**
   * Result codes the module is expected to return: not found, bad parameter and a general failure,
   * as the tests below assert them.
   */
  static final int ERR_NOT_FOUND = -1728, ERR_BAD_PARAM = -9956, ERR_OTHER = -3000;

  /**
   * Gives each test a fresh folder that is deleted afterwards. Only the loader test uses it, as
   * its drivers folder.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs once before all tests and goes straight through DriverManager rather than the module.
   * Because the table is recreated, the serial ids are 1, 2 and 3 for Ann, Bob (null age) and Cy.
   */
  @BeforeClass
  public static void people() throws Exception {
    Connection conn = DriverManager.getConnection(URL,USER,PASSWORD);
    Statement st = conn.createStatement();
    st.execute("DROP TABLE IF EXISTS people");
    st.execute("CREATE TABLE people (id serial PRIMARY KEY, name varchar(40) NOT NULL, age int)");
    st.execute("INSERT INTO people (name, age) VALUES ('Ann', 31), ('Bob', NULL), ('Cy', 7)");
    conn.close();
  }

  /**
   * The registry is emptied before the reload, so driver settings written by an earlier test, such
   * as TAG_DRIVER_SET or the registry insert below, do not carry over into this one.
   */
  @Before
  public void freshModule() throws Exception {
    LassoHost.storeManExecute("DELETE FROM jdbc_drivers");
    LassoHost.load("com.calnelia.jdbc.JDBCLoader");
  }

  // A request to the test server whose tag has first, when given, as its unnamed first parameter
  static LassoCall call(String first) {
    LassoCall c = new LassoCall();
    c.host = URL;
    c.user = USER;
    c.password = PASSWORD;
    // An unnamed parameter is added with a null name; the module finds it by position, as the
    // first tag parameter.
    if (first != null) {
      LassoTypeRef ref = new LassoTypeRef();
      c.typeAllocString(ref,first);
      c.addTagParam(null,ref);
    }
    return c;
  }

  static LassoCall call() {
    return call(null);
  }

  /**
   * The action value carries the statement or name as both its name and its data. The return value
   * is the module's result code, and the tests expect 0 on success.
   */
  static int send(LassoCall c,String action,String value) throws Exception {
    LassoValue v = new LassoValue();
    v.setName(value);
    v.setData(value);
    return LassoHost.send(MODULE,LassoHost.actionCode(MODULE,action),c,v);
  }

  static LassoCall run(String action,String value) throws Exception {
    // Only TAG_ actions also get the value as their first tag parameter; the other actions read it
    // from the LassoValue alone.
    LassoCall c = call(action.startsWith("TAG_") ? value : null);
    assertEquals(0,send(c,action,value));
    return c;
  }

  /**
   * Sends an empty value in a bare request, with no host or credentials, to any registered module,
   * so the answer can depend only on that module's driver.
   */
  static LassoCall runIn(String module,String action) throws Exception {
    LassoCall c = new LassoCall();
    assertEquals(0,LassoHost.send(module,LassoHost.actionCode(module,action),c,new LassoValue()));
    return c;
  }

  /**
   * Calls TAG_META_INFO with method as the unnamed first parameter and one named option such as
   * -returntype. A null paramValue yields Java type names in the assertions below, and lasso
   * yields host type names.
   */
  static String meta(String method,String param,String paramValue) throws Exception {
    LassoCall c = call(method);
    LassoTypeRef ref = new LassoTypeRef();
    c.typeAllocString(ref,paramValue);
    c.addTagParam(param,ref);
    assertEquals(0,send(c,"TAG_META_INFO",method));
    return c.tagValue.toString();
  }

  /**
   * String.join writes a null cell as the text null, so Bob's row reads 2|Bob|null.
   */
  static String row(LassoCall c,int i) {
    return String.join("|",(String[])c.resultRows.get(i));
  }

  /**
   * Renders one entry of the form { name, nullable, type, access } as, for example, [age, 1, ...],
   * so that string prefixes can check the name and the nullable flag.
   */
  static String column(LassoCall c,int i) {
    return Arrays.toString((Object[])c.columnInfo.get(i));
  }

  @Test
  public void loaderRegistersOneModulePerDriverJarWithDriverClassFirst() throws Exception {
    File drivers = tmp.getRoot();
    // Locates the jar each driver class was loaded from, so the folder ends up holding one
    // PostgreSQL jar, one H2 jar and one non-jar file.
    File pg = new File(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    File h2 = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Files.copy(pg.toPath(),new File(drivers,pg.getName()).toPath());
    Files.copy(h2.toPath(),new File(drivers,h2.getName()).toPath());
    Files.write(new File(drivers,"notes.txt").toPath(),"not a jar".getBytes());
    // setProperty returns the previous value, which the finally block puts back so that later
    // loads use the usual folder.
    String folder = System.setProperty("jdbc.drivers",drivers.getPath());
    try {
      LassoHost.load("com.calnelia.jdbc.JDBCLoader");
    }
    finally {
      System.setProperty("jdbc.drivers",folder);
    }
    // Expects one module per driver jar, named org.postgresql and org.h2 respectively.
    assertTrue(LassoHost.getModuleNames().contains(MODULE) && LassoHost.getModuleNames().contains("org.h2"));
    assertEquals("1",LassoHost.storeManExecute("SELECT count(*) FROM security_datasources WHERE name = 'org.postgresql'")[0][0]);
    // Classes come back as pairs of name and type, using JDBCLoader's codes: 3 for a driver, 2 for
    // a connection pool, 4 for a data source. Drivers come first, then pools, then data sources,
    // which is the order findClasses builds.
    String classes = run("TAG_DRIVER_CLASSES",null).tagValue.toString();
    assertTrue(classes,classes.startsWith("array(pair('org.postgresql.Driver'=3), pair('org.postgresql.ds.PGConnectionPoolDataSource'=2)"));
    assertTrue(classes.endsWith("=4))"));
    // The regular expression strips the trailing minor version and compliance flag, so only the
    // class, its type and the major version are compared.
    assertEquals("array('org.h2.Driver', 3, "+new org.h2.Driver().getMajorVersion(),
        runIn("org.h2","TAG_DRIVER_INFO").tagValue.toString().replaceAll(", \\d+, (true|false)\\)$",""));
  }

  @Test
  public void sqlSelectUpdateStatementOnlyAndErrors() throws Exception {
    // A SELECT fills the rows, the row count and the column info, and echoes back the statement it
    // ran.
    LassoCall c = run("ACTION_SQL","SELECT id, name, age FROM people ORDER BY id");
    assertEquals(3,c.rowsFound);
    assertEquals("1|Ann|31",row(c,0));
    assertEquals("2|Bob|null",row(c,1));
    assertEquals(3,c.columnInfo.size());
    assertTrue(column(c,2).startsWith("[age, 1, "));
    assertEquals("SELECT id, name, age FROM people ORDER BY id",c.actionStatement);

    // For an UPDATE, rowsFound is the update count: all three rows, even though no value changes.
    assertEquals(3,run("ACTION_SQL","UPDATE people SET age = age").rowsFound);

    // With statementOnly set, the module only reports the statement. rowsFound stays at -1, and
    // the count of 3 that follows proves the DELETE never ran.
    c = call();
    c.statementOnly = true;
    assertEquals(0,send(c,"ACTION_SQL","DELETE FROM people"));
    assertEquals("DELETE FROM people",c.actionStatement);
    assertEquals(-1,c.rowsFound);
    assertEquals(3,run("ACTION_SQL","SELECT * FROM people").rowsFound);

    // A SQL error still returns 0, since run asserts that, and comes back as a message prefixed
    // JDBC Error:. An empty statement is refused as a bad parameter.
    c = run("ACTION_SQL","SELEC nothing");
    assertTrue(c.resultMessage,c.resultMessage.startsWith("JDBC Error: ERROR: syntax error"));
    assertEquals(ERR_BAD_PARAM,send(call(),"ACTION_SQL",""));
  }

  // Connects jdbc:flaky: URLs to the test server; the next createStatement throws lost, once
  static SQLException lost;

  /**
   * Each connection is wrapped in a proxy in which only createStatement looks at lost. The proxy
   * clears lost before throwing, so exactly one call fails and every other call reaches the real
   * connection.
   */
  static class FlakyDriver implements Driver {
    public Connection connect(String url,Properties info) throws SQLException {
      // Returning null for a URL it does not accept lets DriverManager move on to other drivers,
      // so the PostgreSQL driver still serves every other test.
      if (!acceptsURL(url)) return null;
      Connection real = DriverManager.getConnection(url.replace("flaky","postgresql"),info);
      return (Connection)Proxy.newProxyInstance(getClass().getClassLoader(),new Class[] { Connection.class },(proxy,m,args) -> {
        SQLException e = lost;
        if (e != null && m.getName().equals("createStatement")) {
          lost = null;
          throw e;
        }
        try {
          return m.invoke(real,args);
        }
        catch (InvocationTargetException ite) {
          // Unwraps the exception thrown through reflection, so callers see the driver's own
          // SQLException rather than the reflection wrapper.
          throw ite.getCause();
        }
      });
    }
    public boolean acceptsURL(String url) { return url.startsWith("jdbc:flaky:"); }
    public DriverPropertyInfo[] getPropertyInfo(String url,Properties info) { return new DriverPropertyInfo[0]; }
    public int getMajorVersion() { return 1; }
    public int getMinorVersion() { return 0; }
    public boolean jdbcCompliant() { return false; }
    public Logger getParentLogger() { return null; }
  }

  @Test
  public void sqlRetriesALostConnectionOnceAndReleasesTheNewOne() throws Exception {
    // DriverManager keeps this driver for the rest of the run. It accepts only jdbc:flaky: URLs,
    // so other tests are unaffected.
    DriverManager.registerDriver(new FlakyDriver());
    LassoCall[] c = { call(),call(),call() };
    for (LassoCall each : c) {
      each.host = URL.replace("postgresql","flaky");
      each.hostProperties = "max-active=1&max-wait-time=1000";
    }
    // SQLState 08S01 marks a communication link failure. The module is expected to retry it once
    // on a new connection and still answer SELECT 1.
    lost = new SQLException("lost","08S01");
    assertEquals(0,send(c[0],"ACTION_SQL","SELECT 1"));
    assertEquals("1",row(c[0],0));
    // the pool holds one connection, so this one waits in vain if the retry kept its connection
    assertEquals(0,send(c[1],"ACTION_SQL","SELECT 2"));
    assertEquals("2",row(c[1],0));
    // A failure with no SQLState is not retried and surfaces as the result message.
    lost = new SQLException("no state");
    send(c[2],"ACTION_SQL","SELECT 3");
    assertEquals("JDBC Error: no state",c[2].resultMessage);
  }

  @Test
  public void wrongPasswordAnswersAndAChangedPasswordResetsTheHost() throws Exception {
    // The wrong password must fail with the server's own message. After that, two calls with the
    // right password must both succeed, so the failed attempt cannot have left the host unusable.
    LassoCall c = call();
    c.password = "wrong";
    send(c,"ACTION_SQL","SELECT 1");
    assertTrue(c.resultMessage,c.resultMessage.startsWith("JDBC Error: ") && c.resultMessage.contains("password authentication failed"));
    for (int i = 0; i < 2; i++) {
      c = run("ACTION_SQL","SELECT 1");
      assertNull(c.resultMessage);
      assertEquals("1",row(c,0));
    }
  }

  @Test
  public void initReadsTheRegistrysDriverSettingsOverTheDrivers() throws Exception {
    // With the driver's own settings, the database names include the test database. After the
    // registry marks catalogs as unsupported and ACTION_INIT runs, only the schema public is
    // listed.
    assertTrue(run("ACTION_DB_NAMES",null).dataSourceResults.contains(DATABASE));
    LassoHost.storeManExecute("INSERT INTO jdbc_drivers (driver_name, catalogs_supported) VALUES ('org.postgresql.Driver', 'N')");
    LassoHost.load("com.calnelia.jdbc.JDBCLoader");
    run("ACTION_INIT",null);
    assertEquals(Arrays.asList("public"),run("ACTION_DB_NAMES",null).dataSourceResults);
  }

  @Test
  public void existsAndNames() throws Exception {
    // Expects 0 for the test database and the general failure code for an unknown one.
    assertEquals(0,send(call(),"ACTION_EXISTS",DATABASE));
    assertEquals(ERR_OTHER,send(call(),"ACTION_EXISTS","no_such_database"));
    assertTrue(run("ACTION_TABLE_NAMES",DATABASE).dataSourceResults.contains("people"));
    assertTrue(run("ACTION_SCHEMA_NAMES",null).dataSourceResults.contains("public"));
  }

  @Test
  public void searchAddUpdateDelete() throws Exception {
    // A skipRows of 1 and a maxRows of 1 return only Bob, the second row, while rowsFound still
    // counts all three matches.
    LassoCall c = call();
    c.skipRows = 1;
    c.maxRows = 1;
    assertEquals(0,send(c,"ACTION_SEARCH","SELECT name FROM people ORDER BY id"));
    assertEquals(1,c.resultRows.size());
    assertEquals("Bob",row(c,0));
    assertEquals(3,c.rowsFound);
    assertEquals(1,c.columnInfo.size());
    assertEquals(2,run("ACTION_ADD","INSERT INTO people (name) VALUES ('Dee'), ('Eve')").rowsFound);
    // Only Dee and Eve have a null age and a name above C; Bob sorts before C. So the update and
    // the delete each touch two rows, and the table ends as it began.
    assertEquals(2,run("ACTION_UPDATE","UPDATE people SET age = 1 WHERE age IS NULL AND name > 'C'").rowsFound);
    assertEquals(2,run("ACTION_DELETE","DELETE FROM people WHERE name IN ('Dee', 'Eve')").rowsFound);
    // Every data action refuses an empty statement as a bad parameter.
    for (String action : new String[] { "ACTION_SEARCH","ACTION_ADD","ACTION_UPDATE","ACTION_DELETE" }) {
      assertEquals(action,ERR_BAD_PARAM,send(call(),action,""));
    }
  }

  @Test
  public void info() throws Exception {
    // With database and table set and no statement, ACTION_INFO describes the table's columns; the
    // second call shows that a statement makes it describe the query's columns instead.
    LassoCall c = call();
    c.database = DATABASE;
    c.table = "people";
    assertEquals(0,send(c,"ACTION_INFO",null));
    assertEquals(3,c.columnInfo.size());
    assertTrue(column(c,0).startsWith("[id, 0, "));
    // id and age are integers, name is a string
    assertEquals(column(c,0).replace("id, 0","age, 1"),column(c,2));
    // Replacing only the name must not make name's entry equal to id's, so the type field must
    // differ.
    assertTrue(!column(c,1).equals(column(c,0).replace("id","name")));
    c = run("ACTION_INFO","SELECT name FROM people");
    assertEquals(1,c.columnInfo.size());
    assertTrue(column(c,0).startsWith("[name, 0, "));
  }

  @Test
  public void tickleCloseAndTerm() throws Exception {
    assertEquals(0,send(call(),"ACTION_TICKLE",null));
    LassoCall c = call();
    // ACTION_CLOSE must close the connection handed in through dsConnection.
    c.dsConnection = DriverManager.getConnection(URL,USER,PASSWORD);
    assertEquals(0,send(c,"ACTION_CLOSE",null));
    assertTrue(((Connection)c.dsConnection).isClosed());
    c = run("ACTION_SQL","SELECT 1");
    // A SQL action binds the host's data source as jdbc/ plus the hostID in the loader's shared
    // JNDI context. lookup throws if nothing is bound, and after ACTION_TERM nothing must be
    // bound.
    JDBCLoader.getContext().lookup("jdbc/"+c.hostID);
    run("ACTION_TERM",null);
    try {
      JDBCLoader.getContext().lookup("jdbc/"+c.hostID);
      fail("still bound");
    }
    catch (NameNotFoundException e) {
    }
  }

  @Test
  public void driverTags() throws Exception {
    // Both tags pass the first parameter to the driver's own acceptsURL and getPropertyInfo
    // methods.
    assertEquals("true",run("TAG_ACCEPTS_URL",URL).tagValue.toString());
    assertEquals("false",run("TAG_ACCEPTS_URL","jdbc:other://localhost/db").tagValue.toString());
    String props = run("TAG_PROPERTY_INFO",URL).tagValue.toString();
    assertTrue(props.startsWith("array(map('name'="));
    assertTrue(props.contains("map('name'='user', 'value'=") && props.contains("'choices'=array('disable', "));
    // Splitting on map('name'= gives one more piece than there are maps, hence the minus one, so
    // this checks one map per driver property.
    assertEquals(new org.postgresql.Driver().getPropertyInfo(URL,null).length,props.split("map\\('name'=").length-1);
    org.postgresql.Driver d = new org.postgresql.Driver();
    // Expects the driver class, type 3, the major and minor version and the compliance flag of the
    // registered driver.
    assertEquals("array('org.postgresql.Driver', 3, "+d.getMajorVersion()+", "+d.getMinorVersion()+", "+d.jdbcCompliant()+")",
        run("TAG_DRIVER_INFO",null).tagValue.toString());
  }

  @Test
  public void metaInfo() throws Exception {
    // With -methods the tag lists DatabaseMetaData method names.
    String methods = meta(null,"-methods",null);
    assertTrue(methods.contains("'getTables'") && methods.contains("'getDatabaseProductName'"));
    assertEquals("'java.sql.ResultSet'",meta("getTables","-returntype",null));
    assertEquals("'integer'",meta("getMaxSchemaNameLength","-returntype","lasso"));
    assertEquals("'boolean'",meta("supportsSharding","-returntype",null));
    // Java types come back as class names, so String[] appears under its JVM name; with lasso the
    // same types map to host type names such as array.
    assertEquals("array('java.lang.String', 'java.lang.String', 'java.lang.String', '[Ljava.lang.String;')",
        meta("getTables","-paramtypes",null));
    assertEquals("array('string', 'string', 'string', 'array')",meta("getTables","-paramtypes","lasso"));

    // Calls getTables with a null catalog, schema public, the table pattern peop% and null types.
    // The answer is an array of rows whose first row holds the column labels.
    LassoCall c = call("getTables");
    LassoTypeRef[] values = { new LassoTypeRef(),new LassoTypeRef(),new LassoTypeRef(),new LassoTypeRef() };
    c.typeAllocNull(values[0]);
    c.typeAllocString(values[1],"public");
    c.typeAllocString(values[2],"peop%");
    c.typeAllocNull(values[3]);
    LassoTypeRef params = new LassoTypeRef();
    c.typeAllocArray(params,values);
    c.addTagParam("-params",params);
    assertEquals(0,send(c,"TAG_META_INFO","getTables"));
    String tables = c.tagValue.toString();
    assertTrue(tables,tables.startsWith("array(array('TABLE_CAT', 'TABLE_SCHEM', 'TABLE_NAME', "));
    assertTrue(tables,tables.contains(", array('"+DATABASE+"', 'public', 'people', 'TABLE', "));

    // A missing method name, or one that DatabaseMetaData does not have, is a bad parameter.
    assertEquals(ERR_BAD_PARAM,send(call(),"TAG_META_INFO",null));
    assertEquals(ERR_BAD_PARAM,send(call("noSuchMethod"),"TAG_META_INFO","noSuchMethod"));
  }

  @Test
  public void driverSetToTheConnectionPoolDataSource() throws Exception {
    // The cases are: an empty name is refused; a class not found answers not found;
    // PGSimpleDataSource is refused; the pool data source is accepted and stored with its jar file
    // in jdbc_drivers.
    assertEquals(ERR_BAD_PARAM,send(call(),"TAG_DRIVER_SET",""));
    assertEquals(ERR_NOT_FOUND,send(call(),"TAG_DRIVER_SET","org.example.NoDriver"));
    assertEquals(ERR_BAD_PARAM,send(call(),"TAG_DRIVER_SET","org.postgresql.ds.PGSimpleDataSource"));
    assertEquals(0,send(call(),"TAG_DRIVER_SET","org.postgresql.ds.PGConnectionPoolDataSource"));
    String[][] row = LassoHost.storeManExecute("SELECT driver_name, file_name FROM jdbc_drivers");
    assertEquals("org.postgresql.ds.PGConnectionPoolDataSource",row[0][0]);
    assertTrue(row[0][1].endsWith(".jar"));
    // For a pool class, the driver info holds only the class name and type 2.
    assertEquals("array('org.postgresql.ds.PGConnectionPoolDataSource', 2)",run("TAG_DRIVER_INFO",null).tagValue.toString());

    LassoCall c = call();
    // With the pool data source, host is the bare server and the database goes in the host
    // properties. current_database() proves that the setting reached the data source.
    c.host = SERVER;
    c.hostProperties = "databaseName="+DATABASE;
    assertEquals(0,send(c,"ACTION_SQL","SELECT current_database()"));
    assertEquals(DATABASE,row(c,0));
  }

  @Test
  public void hostRemove() throws Exception {
    // Removing a host by ID unbinds its data source. ID 0 matches no host and answers not found,
    // and a new SQL action afterwards still works.
    LassoCall c = run("ACTION_SQL","SELECT 1");
    run("TAG_HOST_REMOVE",String.valueOf(c.hostID));
    try {
      JDBCLoader.getContext().lookup("jdbc/"+c.hostID);
      fail("still bound");
    }
    catch (NameNotFoundException e) {
    }
    assertEquals(ERR_NOT_FOUND,send(call(),"TAG_HOST_REMOVE","0"));
    assertEquals("1",row(run("ACTION_SQL","SELECT 1"),0));
  }

  @Test
  public void mainPrintsTheVersion() {
    // main must print exactly the text getVersion returns. System.out is restored in finally, so a
    // failure cannot swallow later output.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf,true));
    try {
      JDBCDataSource.main(new String[0]);
    }
    finally {
      System.setOut(out);
    }
    assertEquals(JDBCDataSource.getVersion(),buf.toString().trim());
  }
}
