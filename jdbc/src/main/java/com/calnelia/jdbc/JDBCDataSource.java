/*
 * Bridges the Lasso data-source interface to JDBC. The host calls DS_FUNC with an action code, and
 * each action that needs the database first borrows a Connection from getPooledConnection. That
 * method keeps one Host per host id, each wrapping a commons-dbcp SharedPoolDataSource over either
 * a DriverAdapterCPDS or a ConnectionPoolDataSource built from a JNDI Reference. The first
 * connected action runs initialize, which reads DatabaseMetaData and then lets a jdbc_drivers row,
 * fetched through native StoreManExecute, override the quoting, catalog and schema settings.
 * Search, add, update and delete hand ready SQL to doSQL, while codes from RETURNVAL_MASK up build
 * Lasso values for tags.
 */
package com.calnelia.jdbc;

import com.calnelia.lassopro.FloatValue;
import com.calnelia.lassopro.IntValue;
import com.calnelia.lassopro.LassoCall;
import com.calnelia.lassopro.LassoDSModule;
import com.calnelia.lassopro.LassoTypeRef;
import com.calnelia.lassopro.LassoValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XADataSource;

import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.SharedPoolDataSource;

/**
 * One instance serves one driver file. The constructor stores it in the static datasources table
 * under moduleName. Its instance state (hosts, SQL formatting settings, current driver class) is
 * shared by every action the host routes to DS_FUNC for that module.
 */
final class JDBCDataSource extends LassoDSModule {
  /**
   * Returned unchanged by getVersion and printed by main.
   */
  private static final String version = "JDBC Connector for Lasso Professional 8, v3.05 (7/14/2005)";

  /**
   * Native hook, called by registerLassoModule with the module name and the entry-point name
   * DS_FUNC, which the host then invokes with action codes.
   */
  private native void registerJDBCModule(String name,String registry_key,int count);

  /**
   * Native call that runs SQL against the host's own settings store and returns rows of string
   * columns; every caller here treats a null or empty result as no rows and reads only the first
   * row.
   */
  private static native String[][] StoreManExecute(String query);

  /**
   * Negative status codes returned from DS_FUNC and its handlers; 0 means success throughout, and
   * SQL failures return the driver's vendor code instead, through updateResultStatus.
   */
  final private static int
    ERR_READ_PROPS  = -10950,
    ERR_BAD_COMMAND = -10948,
    ERR_BAD_URL     = -10949,
    ERR_BAD_CONN    = -609,
    ERR_NOT_FOUND   = -1728,
    ERR_BAD_PARAM   = -9956,
    ERR_DELETE      = -9957,
    ERR_UPDATE      = -9958,
    ERR_ADD         = -9959,
    ERR_OTHER       = -3000;

  // Datasource action codes
  final private static int
    DS_INIT   = 0,
    DS_TERM   = 1,
    DS_EXISTS = 2,
    DS_DBNAMES= 3,
    DS_TABLENAMES= 4,
    DS_SEARCH = 5,
    DS_ADD    = 6,
    DS_UPDATE = 7,
    DS_DELETE = 8,
    DS_INFO   = 9,
    DS_SQL    = 10,
    DS_SCHEMAS= 12,
    DS_CLOSE  = 13,
    DS_TICKLE = 14;

  /**
   * Kinds of class a driver file can supply, held in type. The Host constructor treats any value
   * other than DRIVER and DATASOURCE as a ConnectionPoolDataSource class, and formatDriverClasses
   * reports these codes as DriverClassInfo gives them.
   */
  final private static int
    UNKNOWN     = 0,
    DRIVER      = 3,
    DATASOURCE  = 4;

  // "Additional" return values for extra tags
  final private static int
    RETURNVAL_MASK  = 0x80;

  /**
   * Tag actions start at RETURNVAL_MASK (0x80, that is 128), above every DS_ code, so DS_FUNC
   * tells them apart by range and subtracts the mask to index DEBUG_TAG_NAMES; ACTION_META_INFO is
   * 131, giving index 3, TAG_META_INFO.
   */
  final private static int
    ACTION_ACCEPTS_URL    = RETURNVAL_MASK,
    ACTION_PROPERTY_INFO  = ACTION_ACCEPTS_URL + 1,
    ACTION_DRIVER_INFO    = ACTION_ACCEPTS_URL + 2,
    ACTION_META_INFO      = ACTION_ACCEPTS_URL + 3,
    ACTION_HOST_INFO      = ACTION_ACCEPTS_URL + 4,
    ACTION_DRIVER_CLASSES = ACTION_ACCEPTS_URL + 5,
    ACTION_SET_DRIVER     = ACTION_ACCEPTS_URL + 6,
    ACTION_DELETE_HOST    = ACTION_ACCEPTS_URL + 7;

  // Search operators
  final private static int
    OP_AND            = 1095648288,
    OP_OR             = 1330782240,
    OP_EQ             = 1025515552,
    OP_NOT_EQ         = 1313821728,
    OP_LT             = 1008738336,
    OP_LTE            = 1010638880,
    OP_GT             = 1042292768,
    OP_GTE            = 1044193312,
    OP_IN             = 544107636,
    OP_NOT_IN         = 560884852,
    OP_LIKE           = 1650947956, // value%
    OP_NOT_LIKE       = 560097139,
    OP_LIKE_AFTER     = 1701733491, // %value
    OP_NOT_LIKE_AFTER = 560295524,
    OP_LIKE_BOTH      = 1668247156, // %value%
    OP_NOT_LIKE_BOTH  = 560166003;

  // Lasso column types
  final private static int
    LASSO_TYPE_INTEGER   = 1819242087,
    LASSO_TYPE_DECIMAL   = 1685026146,
    LASSO_TYPE_STRING    = 1413830740,
    LASSO_TYPE_NULL      = 1853189228,
    LASSO_TYPE_DATETIME  = 1147237477,
    LASSO_TYPE_BYTES     = 1651273570,
    LASSO_TYPE_OBJECT    = 1329744479,
    LASSO_TYPE_ARRAY     = 1634890361,
    LASSO_TYPE_REFERENCE = 1919247967;

  // Lasso column access modes
  final private static int
    ACCESS_READ_ONLY = 1852665700,
    ACCESS_ANY       = 1852796517;

  /**
   * Keys looked up in the properties parsed from the host's data string; setPoolAttributes applies
   * the pool size, wait and test settings it finds under them.
   */
  final public static String // Constants for Host pool settings
    POOL_MAX_ACTIVE   = "max-active",
    POOL_MAX_IDLE     = "max-idle",
    POOL_MAX_WAIT     = "max-wait-time",
    POOL_SWEEP_PERIOD = "sweep-run-time",
    TEST_VALIDATE_QUERY= "test-query",
    TEST_WHILE_IDLE   = "test-while-idle",
    TEST_ON_RETURN    = "test-on-return",
    TEST_ON_BORROW    = "test-on-borrow",
    POOL_MAX_TIME     = "max-pool-time",
    LOGIN_MAX_WAIT    = "login-timeout";

  final private static String[] ENV_NAME_KEYS = {
    "serverName",
    "portNumber",
    "user",
    "password",
    "databaseName"
    };

  /**
   * Map keys for each entry formatPropertyInfo returns; the order must stay in step with vals[0]
   * to vals[4] there, which hold name, value, required flag, description and choices.
   */
  final private static String[] PROPERTY_INFO_KEYS = {
    "name",
    "value",
    "required",
    "description",
    "choices"
    };

  /**
   * Indexed directly by action code in DS_FUNC's log line, so each position must equal its DS_
   * value; slot 11 has no DS_ constant and only keeps DS_SCHEMAS (12) to DS_TICKLE (14) aligned.
   */
  final private static String[] DEBUG_ACTION_NAMES = {
    "ACTION_INIT",
    "ACTION_TERM",
    "ACTION_EXISTS",
    "ACTION_DB_NAMES",
    "ACTION_TABLE_NAMES",
    "ACTION_SEARCH",
    "ACTION_ADD",
    "ACTION_UPDATE",
    "ACTION_DELETE",
    "ACTION_INFO",
    "ACTION_SQL",
    "[ACTION_RANDOM]",
    "ACTION_SCHEMA_NAMES",
    "ACTION_CLOSE",
    "ACTION_TICKLE"
    };

  /**
   * Indexed by tag action code minus RETURNVAL_MASK, so the order must match ACTION_ACCEPTS_URL
   * through ACTION_DELETE_HOST.
   */
  final private static String[] DEBUG_TAG_NAMES = {
    "TAG_ACCEPTS_URL",
    "TAG_PROPERTY_INFO",
    "TAG_DRIVER_INFO",
    "TAG_META_INFO",
    "TAG_HOST_INFO",
    "TAG_DRIVER_CLASSES",
    "TAG_DRIVER_SET",
    "TAG_HOST_REMOVE"
    };

  /**
   * Completed by initialize, which appends the quoted current class name. Each column is wrapped
   * in ifnull so that an unset value arrives as the text NULL, which lets initialize keep its own
   * setting for it. The seven columns are read back by position as ret[0][0] to ret[0][6].
   */
  final private static String QRY_SELECT_INFO = "SELECT ifnull(catalogs_supported, 'NULL'), ifnull(schemas_supported, 'NULL'), ifnull(quote_identifier, 'NULL'), ifnull(quote_escape, 'NULL'), ifnull(catalog_separator, 'NULL'), ifnull(statement_terminator, 'NULL'), ifnull(typeconvert_supported, 'NULL') FROM jdbc_drivers WHERE driver_name = ";

  /**
   * SQL formatting settings used when statements are built here; they hold these defaults until
   * initialize replaces them from DatabaseMetaData and the jdbc_drivers row. _RQ is the closing
   * quote written after each quoted name and is set from _QuoteCharacter in initialize.
   */
  private String
    _QuoteCharacter  = "",
    _SchemaName      = "",
    _CatalogSeparator= ".",
    _EscapeCharacter = "'",
    _RQ              = "", // right quote
    _StatementTerminator = ""; // Empty by default

  /**
   * Capability flags set by initialize; _SupportsCatalogs and _SupportsSchemas decide whether
   * doExists, doDBNames and doTableNames work with catalogs, with schemas or with the connection's
   * current catalog.
   */
  private boolean
    _SupportsSchemas  = false,
    _SupportsCatalogs = false,
    _SupportsConvert  = true;

  private boolean
    _useXConn = false;

  /**
   * Timestamp prefix for every line written by _log; the pattern ends with a space so the message
   * follows directly.
   */
  final private static SimpleDateFormat df = new SimpleDateFormat("[MM/dd/yy HH:mm:ss] ");

  /**
   * Shared by all instances and keyed by moduleName; a second instance built for the same module
   * name replaces the first entry.
   */
  private static Hashtable datasources = new Hashtable();

  /**
   * Host pools of this instance, keyed by the host id as a decimal string, e.g. "7". A Host found
   * by URL for another id is not entered again under that id.
   */
  private Hashtable
    hosts = new Hashtable();

  /**
   * fileName names the driver file and keys the jdbc_drivers row that formatSetDriver rewrites;
   * moduleName is the package name chosen in the constructor and keys datasources and the
   * security_datasources lookup.
   */
  private String
    fileName = null,
    moduleName = "unknown";

  /**
   * DriverClassInfo entries for the classes available from this driver file; formatSetDriver picks
   * the new class from them and formatDriverClasses lists them. The first entry fixes moduleName.
   */
  private Vector friends = null;

  /**
   * type holds one of the kind codes and selects how Host builds its pool; datasourceID stays 0
   * until getPooledConnection or initialize looks it up by moduleName.
   */
  private int
    type          = UNKNOWN,
    datasourceID  = 0;

  /**
   * source is the class a new Host instantiates; driver is set only for a java.sql.Driver class
   * and answers acceptsURL, getPropertyInfo and version queries without a connection.
   */
  private Class source = null;

  private Driver driver= null;

  /**
   * Set at the end of the metadata part of initialize; handlers that need the formatting settings
   * call initialize first whenever it is false.
   */
  private boolean _Inited = false;

  /**
   * Replaced in the constructor by JDBCLoader.isDebugging(); it gates the detailed logs in
   * initialize, updateResultStatus and the Host constructor.
   */
  private boolean _debugging = true;

  private boolean isNew = false;

  private Timer timer;

  /**
   * Decides whether a class can back a pool. It must be Referenceable, and then either a
   * ConnectionPoolDataSource, or a DataSource or XADataSource that declares public
   * getPooledConnection() and getPooledConnection(String,String). Class.getMethod finds public
   * methods only and throws NoSuchMethodException when one is absent, which ends in false.
   * formatSetDriver uses this to accept a DATASOURCE class.
   */
  static boolean isCPDS(Class src) {
    if (!Referenceable.class.isAssignableFrom(src)) {
      System.out.println("Class is not Referenceable");
      return false;
    }
    if (ConnectionPoolDataSource.class.isAssignableFrom(src)) {
      return true;
    }
    if (!DataSource.class.isAssignableFrom(src) &&
        !XADataSource.class.isAssignableFrom(src)) {
      System.out.println("Class is not DataSource nor XADataSource");
      return false;
    }
    try {
      // A null parameter array in getMethod means a method with no parameters.
      Method mGetPooledConnection = src.getMethod("getPooledConnection",null);
      Method mGetPooledConnectionURL = src.getMethod("getPooledConnection",String.class,String.class);
      System.out.println("GetPooledConnection: "+mGetPooledConnection+"/"+mGetPooledConnectionURL);
      return (mGetPooledConnection != null && mGetPooledConnectionURL != null);
    }
    catch (NoSuchMethodException nsme) {
      nsme.printStackTrace();
    }
    return false;
  }

  private static String EOL = System.getProperty("line.separator");

  /**
   * Renders a Reference and each of its addresses on separate lines as type=content, printing null
   * for a missing address or content; the Host constructor uses it when an object factory returns
   * null.
   */
  private static String debug(Reference ref) {
    StringBuffer buf = new StringBuffer(ref+": ");
    Enumeration e = ref.getAll();
    while (e.hasMoreElements()) {
      RefAddr addr = (RefAddr)e.nextElement();
      if (addr == null) {
        buf.append(EOL).append("\tRef.El: null");
      }
      else {
        buf.append(EOL).append("\tRef.El: ").append(addr.getType()).append('=').append(addr.getContent() == null ? "null" : addr.getContent());
      }
    }
    return buf.toString();
  }

  /**
   * Registers this module with the host under moduleName, so it belongs after the constructor has
   * settled that name.
   */
  public void registerLassoModule() {
    registerJDBCModule(moduleName,"DS_FUNC",0);
  }

  /**
   * Rejects plain DataSource classes outright. For a Driver class it creates the instance at once,
   * so driver queries work before any host connects; other kinds are instantiated only later, per
   * Host. The finished object is put into datasources.
   */
  public JDBCDataSource(Class src,int fileType,String jdbcFile,Vector driversVector) throws Exception {
    if (fileType == DATASOURCE) {
      throw new IllegalArgumentException("\"Basic\" JDBC DataSources not supported.");
    }
    if (fileType == DRIVER) {
      driver = (Driver)src.newInstance();
    }
    fileName = jdbcFile;
    source = src;
    moduleName = src.getPackage().getName();
    friends = driversVector;
    type = fileType;
    // The first friend's package wins over the class's own. For example, with friends whose first
    // entry is class a.b.X and src c.d.Y, moduleName becomes a.b, which then keys datasources and
    // the security_datasources lookup.
    if (driversVector != null && driversVector.size() > 0) {
      moduleName = ((DriverClassInfo)driversVector.get(0)).getDriver().getPackage().getName();
    }
    else {
      moduleName = src.getPackage().getName();
    }
    // Read once here, so a later change in JDBCLoader's setting does not reach this instance.
    _debugging = JDBCLoader.isDebugging();
    datasources.put(moduleName,this);
  }

  public String toString() {
    return "JDBCDataSource['"+moduleName+"',id="+type+",file="+fileName+",class="+source.getName()+"]";
  }

  private long ticks;

  /**
   * Single entry point for the host. It logs the action, borrows a pooled connection for actions
   * that need the database, dispatches on informCode and returns the handler's status; codes with
   * no case return ERR_BAD_COMMAND. An SQLException from a handler becomes a result message and
   * vendor code, and the borrowed connection is always closed, which hands it back to the pool.
   */
  int DS_FUNC(LassoCall lasso,int informCode,LassoValue paramRef) {
    int ret = ERR_BAD_COMMAND;
    long ticks = System.currentTimeMillis();
    Connection conn = null;
    // Known codes are logged by name, any other code as a plain number.
    if (informCode < DEBUG_ACTION_NAMES.length) {
      _log("> Executing "+DEBUG_ACTION_NAMES[informCode]+(paramRef != null ? " with params: "+paramRef : ":"));
    }
    else if (informCode >= RETURNVAL_MASK && informCode < (RETURNVAL_MASK+DEBUG_TAG_NAMES.length)) {
      _log("> Executing "+DEBUG_TAG_NAMES[informCode-RETURNVAL_MASK]+"...");
    }
    else {
      _log("> Executing action "+informCode+(paramRef != null ? " with params: "+paramRef : ":"));
    }
    try {
    
      // Every code from DS_EXISTS up to below RETURNVAL_MASK, plus ACTION_META_INFO, needs a live
      // connection; DS_INIT, DS_TERM and the other tag actions run without one. Code 11 also
      // borrows a connection and then falls through the switch to ERR_BAD_COMMAND.
      if (informCode > DS_TERM && informCode < RETURNVAL_MASK
          || informCode == DS_TICKLE
          || informCode == ACTION_META_INFO) {
        conn = getPooledConnection(lasso);
        // Missing host settings, a failed Host build and a pool returning nothing all end here
        // with ERR_BAD_CONN and a message for the host.
        if (conn == null) {
          String message = "JDBC Connector could not establish datasource connection";
          lasso.setResultMessage(message);
          _log(message);
          return ERR_BAD_CONN;
        }
      }
      switch (informCode) {
        case DS_INIT:
          ret = doInit(lasso);
          break;
        case DS_TERM:
          ret = doTerm(lasso);
          break;
        case DS_CLOSE:
          ret = doClose(lasso);
          break;
        case DS_EXISTS:
          ret = doExists(lasso,paramRef.data(),conn);
          break;
        case DS_DBNAMES:
          ret = doDBNames(lasso,conn);
          break;
        case DS_TABLENAMES:
          ret = doTableNames(lasso,paramRef.data(),conn);
          break;
        case DS_SCHEMAS:
          ret = doSchemaNames(lasso,conn);
          break;
        case DS_SEARCH:
          ret = doSearch(lasso,paramRef.data(),conn);
          break;
        case DS_ADD:
          ret = doAdd(lasso,paramRef.data(),conn);
          break;
        case DS_UPDATE:
          ret = doUpdate(lasso,paramRef.data(),conn);
          break;
        case DS_DELETE:
          ret = doDelete(lasso,paramRef.data(),conn);
          break;
        case DS_INFO:
          ret = doInfo(lasso,paramRef.data(),conn);
          break;
        case DS_SQL:
          ret = doSQL(lasso,paramRef.data(),conn,true);
          break;
        case DS_TICKLE:
          ret = doTickle(lasso,conn);
          break;
        case ACTION_ACCEPTS_URL:
          ret = formatAcceptsURL(lasso,paramRef.data());
          break;
        case ACTION_PROPERTY_INFO:
          ret = formatPropertyInfo(lasso,paramRef);
          break;
        case ACTION_DRIVER_INFO:
          ret = formatDriverInfo(lasso);
          break;
        case ACTION_META_INFO:
          ret = formatMetaInfo(lasso,conn);
          break;
        case ACTION_HOST_INFO:
          ret = formatHostInfo(lasso,conn);
          break;
        case ACTION_SET_DRIVER:
          ret = formatSetDriver(lasso,paramRef);
          break;
        case ACTION_DELETE_HOST:
          ret = formatDeleteHost(lasso,paramRef);
          break;
        case ACTION_DRIVER_CLASSES:
          ret = formatDriverClasses(lasso);
          break;
      }
    }
    catch (SQLException se) {
      // Handlers that let SQLException escape are reported here; doSQL and doSchemaNames catch
      // their own.
      _log(se.getMessage(),se);
      ret = updateResultStatus(lasso,se);
    }
    finally {
      try {
        // Closing a pooled connection returns it to the Host's pool; a failure here is ignored so
        // that it cannot replace the action's status.
        if (conn != null) conn.close();
      }
      catch (SQLException se1) {
      }
    }
    _log("Action exec time: "+(System.currentTimeMillis()-ticks)+" msec");
    return ret;
  }

  /**
   * Closes every Host's pool and naming binding but leaves the entries in hosts; formatSetDriver
   * clears the table itself after calling this.
   */
  void closeAll() {
    Enumeration e = hosts.elements();
    while (e.hasMoreElements()) {
      Host next = (Host)e.nextElement();
      next.close();
    }
  }

  private void configure(LassoCall lasso) {
  }

  /**
   * Finds or builds the Host for the current data host and borrows a connection from it. A cached
   * Host for this id is reused only while its URL, user and password match the host settings;
   * otherwise it is closed and dropped. Without a match by id, any Host with the same URL,
   * ignoring case, is reused, and only then is a new Host created and stored under the id. Returns
   * null when host settings are missing or a Host cannot be built; SQLException from the pool
   * propagates.
   */
  private Connection getPooledConnection(LassoCall lasso) throws SQLException {
    LassoValue host = new LassoValue(), auth = new LassoValue(), data = new LassoValue();
    // A blank host name counts as missing settings, not as a default server.
    if (lasso.getDataHost(host,auth) == 0 && host.name() != null && host.name().trim().length() != 0) {
      Host foundHost = null;
      // Looked up once and cached; 0 means no security_datasources row matched, and the lookup
      // then repeats on the next call.
      if (datasourceID == 0) {
        datasourceID = getDataSourceID(moduleName);
      }
      IntValue hostID = new IntValue();
      lasso.getDataHostID(hostID);
      int hid = hostID.intValue();
      // An id of 0 skips the lookup by id but still allows a match by URL below, and a new Host
      // would then be stored under "0".
      if (hid == 0) {
        _log("Invalid host id (0)");
      }
      else {
        foundHost = (Host)hosts.get(String.valueOf(hid));
      }
      // Any change in the settings, e.g. a new password for the same server, closes that Host's
      // pool, so no connection opened with the old login is handed out again.
      if (foundHost != null && (
          !host.name().equals(foundHost.url) ||
          !auth.name().equals(foundHost.user) ||
          !auth.data().equals(foundHost.password)
          )) {
        _log("Host settings have changed. Resetting host connections...");
        foundHost.close();
        hosts.remove(String.valueOf(hid));
        foundHost = null;
      }
      // Two host ids with the same server string share one Host. The second id is not put into
      // hosts, so it is resolved by URL on each call and its credentials are not compared as
      // above.
      if (foundHost == null) {
        // See if there is a Host with the same URL value
        Enumeration e = hosts.elements();
        while (e.hasMoreElements()) {
          Host tmp = (Host)e.nextElement();
          if (tmp.getURL().equalsIgnoreCase(host.name())) {
            foundHost = tmp;
            break;
          }
        }
        if (foundHost == null) {
          // Did not find - add new
          try {
            _log("Adding new host [id="+hid+", server="+host.name()+", user="+auth.name()+']');
            foundHost = new Host(hid,host,auth);
          }
          catch (Throwable t) {
            // Any failure while building the Host, including a null factory result or a bad pool
            // number, is logged and reported as no connection.
            _log("Could not create new Host: ",t);
            return null;
          }
          hosts.put(String.valueOf(hid),foundHost);
        }
      }
      // Borrows with this call's login; closing the returned Connection gives it back to the
      // shared pool.
      Connection conn = foundHost.getConnection(auth.name(),auth.data());
      if (conn == null) {
        _log("Host returned null connection.");
      }
      return conn;
    }
    _log("Missing host info: "+host+", auth: "+auth);
    return null;
  }

  /**
   * Picks the schema name. For a non-table target it tries the action's schema name first. For a
   * table target, or when that is empty, it uses the name of the middle value filled by the
   * three-argument getDataHost, and when both are empty, _SchemaName from initialize. For example,
   * an action schema of "sales" returns "sales", while no action schema and no host value return
   * the guessed default such as "dbo".
   */
  private String getSchema(LassoCall lasso,boolean tableTarget) {
    LassoValue schema = new LassoValue();
    int err = 0;
    if (!tableTarget) {
      err = lasso.getSchemaName(schema);
      if (schema.data() == null || schema.data().length() == 0) {
        err = ERR_OTHER;
      }
    }
    if (tableTarget || err != 0) {
      err = lasso.getDataHost(null,schema,null);
      if (schema.name() != null && schema.name().length() != 0) {
        schema.setData(schema.name());
      }
      else err = ERR_OTHER;
    }
    if (err != 0) return _SchemaName;
    else return schema.data();
  }

  /**
   * Merges the host's property string into props. '&' becomes a line break before URL-decoding, so
   * "max-active=10&test-query=SELECT%201" yields the lines max-active=10 and test-query=SELECT 1,
   * which Properties.load reads as two entries; an encoded %26 therefore stays inside a value.
   * Parsed entries override equal keys already in props. A null or empty props is replaced by a
   * new object, so callers must use the return value.
   */
  private Properties parsePropsURL(Properties props,String url) {

    if (props == null || props.size() == 0)
      props = new Properties();
    if (url != null && url.length() != 0) {
      _log("Parsing JDBC properties: "+url);
      url = URLDecoder.decode(url.replace('&','\n'));
      ByteArrayInputStream bis = new ByteArrayInputStream(url.getBytes());
      try {
        // Merge properties
        if (props.size() == 0) props.load(bis);
        else {
          Properties temp = new Properties();
          temp.load(bis);
          if (temp.size() > 0) props.putAll(temp);
        }
      }
      catch (IOException ioe) {
      }
    }
    return props;
  }

  /**
   * This function converts HTML-encoded parameter to a plain Java String.
   * It is similar to java.net.URLDecoder.decode function.
   */
  private static String decode(String s) {

    StringBuffer out = new StringBuffer(s.length()-1);

    for (int i=0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '+') {
        out.append(' ');
      } else if (c == '%' && i < s.length()-1) {
        i++;
        c = s.charAt(i);
        if (c >= 'a' && c <= 'f') c = (char)(c - 'a' + 10);
        else if (c >= 'A' && c <= 'F') c = (char)(c - 'A' + 10);
        else if (c >= '0' && c <= '9') c = (char)(c - '0');
        else break; // Syntax error -> return read value
        if (i < s.length()-1) {
          i++;
          char n = s.charAt(i);
          if (n >= 'a' && n <= 'f') n = (char)(n - 'a' + 10);
          else if (n >= 'A' && n <= 'F') n = (char)(n - 'A' + 10);
          else if (n >= '0' && n <= '9') n = (char)(n - '0');
          else c = '\uffff';
          if (c != '\uffff')
            c = (char)(c*16 + n);
        }
        out.append(c);
      } else out.append(c);
    }
    return out.toString();
  }

  private void addNewDriverInfo(char cert) {
    StringBuffer buf = new StringBuffer("INSERT INTO jdbc_drivers (driver_name,file_name,version_major,version_minor,last_updated,certified) VALUES ('");
    buf.append(driver.getClass().getName()).append("','");
    buf.append(fileName).append("','");
    buf.append(driver.getMajorVersion()).append("','");
    buf.append(driver.getMinorVersion()).append("','");
    buf.append(FormatAsSQLDate(new java.util.Date())).append("','");
    buf.append(cert).append("')");
    StoreManExecute(buf.toString());
  }

  /**
   * Returns the first column of the first row as the id, or 0 when no row matches the name.
   */
  private static int getDataSourceID(String name) {
    String sql = "SELECT id FROM security_datasources WHERE name='"+name+"'";
    String[][] ret = StoreManExecute(sql);
    if (ret != null && ret.length > 0 && ret[0].length > 0) {
      return Integer.parseInt(ret[0][0]);
    }
    return 0;
  }

  private static int getDataHostID(String hostname,int id_datasource) {

    String sql = "SELECT id FROM security_datasource_hosts WHERE name='"+hostname+"' and id_datasource = "+id_datasource;
    String[][] ret = StoreManExecute(sql);
    if (ret != null && ret.length > 0 && ret[0].length > 0) {
      return Integer.parseInt(ret[0][0]);
    }
    return 0;
  }

  /**
   * Reads the connection's DatabaseMetaData into the formatting settings, then lets the
   * jdbc_drivers row for the current class override them. Each probe has its own try, so a driver
   * that throws for one feature loses only that feature. Catalog support is settled by three
   * probes in turn. The registry values are applied last and so win over anything the driver
   * reports.
   */
  private void initialize(DatabaseMetaData meta) throws SQLException {
    LassoCall.log(2,"Connected to "+meta.getDatabaseProductName()+", "+meta.getDatabaseProductVersion());
    if (datasourceID == 0) {
      datasourceID = getDataSourceID(moduleName);
    }
    try {
      // JDBC returns a single space when identifier quoting is not supported; that case is handled
      // further down.
      _QuoteCharacter = meta.getIdentifierQuoteString();
    }
    catch (SQLException e) {
      _log("Quoted identifiers not supported");
    }
    try {
      // Schemas count as usable only when they are allowed in data statements and the driver
      // reports a maximum name length above 0. JDBC uses 0 for no limit or unknown, and that also
      // turns schema support off here.
      _SupportsSchemas = meta.supportsSchemasInDataManipulation();
      if (meta.getMaxSchemaNameLength() < 1) _SupportsSchemas = false;
    }
    catch (SQLException e) {
      _SupportsSchemas = false;
      _log("Schemas not supported");
    }
    // The first schema named dbo or public, or equal to the login user name (all ignoring case),
    // becomes _SchemaName and ends the scan. With no match, _SchemaName keeps its current value,
    // which is empty by default.
    if (_SupportsSchemas) {
      // Guess the default schema
      try {
        String schema = null;
        String user = meta.getUserName();
        ResultSet rs = meta.getSchemas();
        if (rs != null) {
          StringBuffer buf = new StringBuffer("Schemas: ");
          while (rs.next()) {
            schema = rs.getString(1);
            buf.append(EOL).append(schema);
            if (schema.equalsIgnoreCase("dbo") || schema.equalsIgnoreCase("public") || schema.equalsIgnoreCase(user)) {
              _SchemaName = schema;
              break;
            }
          }
          _log(buf.toString());
          rs.close();
          rs = null;
        }
        else _log("Error retrieving schemas");
      }
      catch (SQLException e) {
        _log("Could not guess default schema");
      }
    }
    // Catalog support is set by the data-statement flag, then turned off by an empty separator,
    // then turned back on by a reported maximum catalog name length above 0. A driver that reports
    // no catalogs in data statements but a 64-character limit ends with catalogs on.
    // isCatalogAtStart is called only so that a driver throwing there turns support off.
    try {
      _SupportsCatalogs = meta.supportsCatalogsInDataManipulation();
    }
    catch (SQLException e) {
      _log("Catalog names not supported");
    }
    try {
      _CatalogSeparator = meta.getCatalogSeparator();
      if (_CatalogSeparator == null || _CatalogSeparator.length() < 1) _SupportsCatalogs = false;
    }
    catch (SQLException e) {
      _SupportsCatalogs = false;
      _log("Catalog separators not supported");
    }
    try {
      if (meta.getMaxCatalogNameLength() > 0) _SupportsCatalogs = true;
      meta.isCatalogAtStart();
    }
    catch (SQLException e) {
      _SupportsCatalogs = false;
      _log("Max catalog name length not reported");
    }
    // Keeps a usable separator for addTarget even without catalog support.
    if (!_SupportsCatalogs && (_CatalogSeparator == null || _CatalogSeparator.length() == 0)) {
      _CatalogSeparator = ".";
    }
    // Implicit conversion counts only when general convert support and all four integer and
    // decimal conversions to and from VARCHAR are reported; any missing one turns it off.
    try {
      if (!meta.supportsConvert() ||
          !meta.supportsConvert(Types.INTEGER,Types.VARCHAR) ||
          !meta.supportsConvert(Types.VARCHAR,Types.INTEGER) ||
          !meta.supportsConvert(Types.DECIMAL,Types.VARCHAR) ||
          !meta.supportsConvert(Types.VARCHAR,Types.DECIMAL)) {
        _SupportsConvert = false;
      }
    }
    catch (SQLException e) {
      _SupportsConvert = false;
      _log("Implicit type conversion not supported");
    }
    // A single space means no quoting, so names are then written bare.
    if (_QuoteCharacter.equals(" ")) _QuoteCharacter = "";
    _RQ = _QuoteCharacter;
    _Inited = true;

    // Driver settings stored in the registry override the reported ones
    String[][] ret = StoreManExecute(QRY_SELECT_INFO+"'"+source.getName()+"'");
    // Applied only when the row has exactly seven columns. Each column overrides its setting
    // unless it is the text NULL, and the flag columns mean true only for Y, ignoring case. A row
    // N, NULL, `, NULL, ., NULL, Y gives catalogs off, schemas unchanged, a backtick quote, the
    // escape unchanged, a dot separator, the terminator unchanged and conversion on.
    if (ret != null && ret.length > 0 && ret[0].length == 7) {
      String ch = null;
      if ((ch = ret[0][0]) != null && !ch.equalsIgnoreCase("NULL")) _SupportsCatalogs = ch.equalsIgnoreCase("Y");
      if ((ch = ret[0][1]) != null && !ch.equalsIgnoreCase("NULL")) _SupportsSchemas = ch.equalsIgnoreCase("Y");
      if ((ch = ret[0][2]) != null && !ch.equalsIgnoreCase("NULL")) _QuoteCharacter = ch;
      if ((ch = ret[0][3]) != null && !ch.equalsIgnoreCase("NULL")) _EscapeCharacter = ch;
      if ((ch = ret[0][4]) != null && !ch.equalsIgnoreCase("NULL")) _CatalogSeparator = ch;
      if ((ch = ret[0][5]) != null && !ch.equalsIgnoreCase("NULL")) _StatementTerminator = ch;
      if ((ch = ret[0][6]) != null && !ch.equalsIgnoreCase("NULL")) _SupportsConvert = ch.equalsIgnoreCase("Y");
    }
    if (_debugging) {
      _log(source.getName()+" properties:\tseparator="+_CatalogSeparator+EOL+
           "\tquote_char="+_QuoteCharacter+EOL+
           "\tterminator="+_StatementTerminator+EOL+
           "\tuse_schema="+_SupportsSchemas+EOL+
           "\tuse_catalogs="+_SupportsCatalogs+EOL+
           "\tcan_convert="+_SupportsConvert);
    }
  }

  /**
   * Runs initialize once per instance with a connection borrowed for the purpose; the finally
   * block returns it to the pool even when initialize throws. Later calls return 0 at once.
   */
  private int doInit(LassoCall lasso) throws SQLException {
    if (_Inited) return 0;
    if (_debugging) {
      LassoCall.log(2,"Initializing datasource "+moduleName);
    }
    Connection conn = getPooledConnection(lasso);
    if (conn == null) {
      LassoCall.log(0,"JDBC Connnector init failed: could not connect to datasource "+moduleName);
      return ERR_OTHER;
    }
    try {
      initialize(conn.getMetaData());
    }
    finally {
      conn.close();
    }
    if (!_Inited) return ERR_BAD_CONN;
    return 0;
  }

  /**
   * Closes each Host's pool; the Host objects stay in hosts.
   */
  private int doTerm(LassoCall lasso) throws SQLException {
    closeAll();
    return 0;
  }

  /**
   * Closes the connection the host reports for this data source, if any; it is separate from the
   * one DS_FUNC borrowed for this action.
   */
  private int doClose(LassoCall lasso) throws SQLException {
    Connection conn = (Connection)lasso.getDSConnection();
    if (conn != null) conn.close();
    return 0;
  }

  /**
   * Runs a trivial query to exercise the borrowed connection. A failing query is only logged, so
   * the result is 0 either way; only an error while closing the statement escapes to DS_FUNC.
   */
  private int doTickle(LassoCall lasso,Connection conn) throws SQLException {
    Statement st = null;
    try {
      st = conn.createStatement();
      st.execute("SELECT 1 AS COL");
    }
    catch (SQLException e) {
      _log("Exception in doTickle: ",e);
    }
    finally {
      if (st != null) st.close();
    }
    return 0;
  }

  /**
   * Checks a database name against catalogs when they are supported, otherwise against schemas,
   * otherwise against the connection's current catalog, always ignoring case; returns 0 when found
   * and ERR_OTHER when not. With schemas only, "PUBLIC" matches a schema named public.
   */
  private int doExists(LassoCall lasso,String name,Connection conn) throws SQLException {
    if (!_Inited) initialize(conn.getMetaData());
    int err = ERR_OTHER;
    ResultSet rs = null;
    if (_SupportsCatalogs) {
      rs = conn.getMetaData().getCatalogs();
    }
    else if (_SupportsSchemas) {
      rs = conn.getMetaData().getSchemas();
    }
    else {
      try {
        if (name.equalsIgnoreCase(conn.getCatalog())) err = 0;
      }
      catch (SQLException e) {
      }
      return err;
    }
    while (rs.next()) {
      if (name.equalsIgnoreCase(rs.getString(1))) {
        err = 0;
        break;
      }
    }
    rs.close();
    return err;
  }

  /**
   * Lists database names for the host: all catalogs when supported, the single schema from
   * getSchema when only schemas are, otherwise the current catalog, and the placeholder (DEFAULT)
   * when even that is null, so at least one name is offered. The catalog listing stops at the
   * first nonzero status from addDataSourceResult.
   */
  private int doDBNames(LassoCall lasso,Connection conn) throws SQLException {
    int err = 0;
    if (!_Inited) initialize(conn.getMetaData());
    if (_SupportsCatalogs) {
      ResultSet rs = conn.getMetaData().getCatalogs();
      StringBuffer buf = new StringBuffer("Catalogs: ");
      while (rs.next() && err == 0) {
        err = lasso.addDataSourceResult(rs.getString(1));
        buf.append(EOL).append('\t').append(rs.getString(1));
      }
      _log(buf.toString());
      rs.close();
    }
    else if (_SupportsSchemas) {
      String schema = getSchema(lasso,false);
      err = lasso.addDataSourceResult(schema);
      _log("Catalog (not supported, using schema):  "+schema);
    }
    else if (conn.getCatalog() != null) {
      err = lasso.addDataSourceResult(conn.getCatalog());
      _log("Catalog:  "+conn.getCatalog());
    }
    else {
      err = lasso.addDataSourceResult("(DEFAULT)");
      _log("Catalog (dummy):  (DEFAULT)");
    }
    return err;
  }

  /**
   * Lists all schema names. Unlike most handlers it catches SQLException itself and returns -1, so
   * DS_FUNC sets no JDBC result message for it. Each name also prints a dot to standard output.
   */
  private int doSchemaNames(LassoCall lasso,Connection conn) throws SQLException {
    DatabaseMetaData meta = conn.getMetaData();
    if (!_Inited) initialize(meta);
    int err = 0;
    try {
      ResultSet rs = meta.getSchemas();
      _log("Schemas: ");
      while (rs.next() && err == 0) {
        System.out.print(".");
        _log("\t"+rs.getString(1));
        err = lasso.addDataSourceResult(rs.getString(1));
      }
      rs.close();
    }
    catch (SQLException e) {
      err = -1;
      _log(e.getMessage(),e);
    }
    return err;
  }

  /**
   * Lists the table names in database ds. Without catalog support, ds is not passed as a catalog.
   * With schema support, the schema comes from the middle value of getDataHost or, when that is
   * empty, from _SchemaName. getTables with the pattern % and no type filter matches all tables,
   * and column 3 of its result is the table name.
   */
  private int doTableNames(LassoCall lasso,String ds,Connection conn) throws SQLException {
    DatabaseMetaData meta = conn.getMetaData();
    if (!_Inited) initialize(meta);
    int err = 0;
    String schema = null;
    if (!_SupportsCatalogs) {
      if (_SupportsSchemas) schema = ds;
      ds = null;
    }
    if (_SupportsSchemas) {
      LassoValue sname = new LassoValue(), dummy1 = new LassoValue(), dummy2 = new LassoValue();
      err = lasso.getDataHost(dummy1,sname,dummy2);
      if (err == 0 && sname.name() != null && sname.name().length() > 0) {
        schema = sname.name();
      }
      else schema = _SchemaName;
    }
    ResultSet rs = meta.getTables(ds,schema,"%",null);
    _log("Tables: ");
    while (rs.next() && err == 0) {
      System.out.print(".");
      _log("\t"+rs.getString(3));
      err = lasso.addDataSourceResult(rs.getString(3));
    }
    rs.close();
    return err;
  }

  /**
   * Reports column details to the host. With no query text it builds one that returns no rows but
   * full metadata, e.g. SELECT * FROM "sales"."items" WHERE 0=1 when quoting uses double quotes
   * and the separator is a dot. addTarget ends with a space so WHERE follows cleanly. Returns
   * ERR_BAD_PARAM when the table or database name is missing.
   */
  private int doInfo(LassoCall lasso,String query,Connection conn) throws SQLException {
    if (!_Inited) initialize(conn.getMetaData());
    if (query == null || query.length() == 0) {
      StringBuffer sql = new StringBuffer("SELECT * FROM ");
      if (!addTarget(lasso,sql)) return ERR_BAD_PARAM;
      sql.append("WHERE 0=1").append(_StatementTerminator);
      query = sql.toString();
    }
    Statement st = conn.createStatement();
    try {
      ResultSet rs = st.executeQuery(query);
      addColumnInfo(lasso,rs.getMetaData());
      rs.close();
    }
    finally {
      st.close();
    }
    return 0;
  }

  /**
   * Runs one SQL statement and passes its results to the host. When returnResults is false it uses
   * executeUpdate and reports only the affected row count. When it is true it uses execute, which
   * also copes with statements that return no rows. Column info is sent before the rows, every
   * value is read with getString, and the row count reported covers every row in the result,
   * skipped and unsent ones included.
   */
  private int doSQL(LassoCall lasso,String sql,Connection conn,boolean returnResults) throws SQLException {
    if (sql == null || sql.length() == 0) {
      _log("Error executing SQL: empty statement");
      return ERR_BAD_PARAM;
    }
    IntValue iv = new IntValue();
    lasso.setActionStatement(sql);
    // When getIsStatementOnly returns 0, the statement is only recorded with setActionStatement
    // and is not executed.
    if (lasso.getIsStatementOnly() == 0) return 0;
    // max defaults to 50 rows and skip to 0 unless the host supplies values. A max of 0 sends no
    // rows; a negative max never counts down to 0, so every row after the skip is sent.
    int err = 0, rows = 0, cols = 0, rowNum = 0, skip = 0, max = 50;
    StringBuffer rowCountSQL = null;
    if (lasso.getSkipRows(iv) == 0) skip = iv.intValue();
    if (lasso.getMaxRows(iv) == 0) max = iv.intValue();
    if (!_Inited) initialize(conn.getMetaData());
    Statement st = null;
    Connection retried = null;
    _log("SQL: "+sql);
    try {
      ResultSet rs = null;
      boolean select = true;
      int attempts = 2;
      // Retry once on a lost connection or a missing table
      while (attempts-- > 0) {
        try {
          st = conn.createStatement();
          if (!returnResults) {
            err = lasso.setNumRowsFound(st.executeUpdate(sql));
            st.close();
            st = null;
            return err;
          }
          select = st.execute(sql);
          attempts = 0;
        }
        catch (SQLException se) {
          if (!"08S01".equalsIgnoreCase(se.getSQLState()) && !"S0002".equalsIgnoreCase(se.getSQLState())) throw se;
          _log("[JDBC] SQLException SQLSTATE="+se.getSQLState()+". Retrying...");
          if (rs != null) {
            rs.close();
            rs = null;
          }
          if (st != null) st.close();
          st = null;
          // The failed connection is closed before the replacement is borrowed.
          conn.close();
          // The caller closes only the connection it handed in; this one is closed below
          conn = retried = getPooledConnection(lasso);
          if (attempts < 1) throw se;
        }
      }
      // execute returned false, so the statement produced an update count rather than rows.
      if (!select) {
        err = lasso.setNumRowsFound(st.getUpdateCount());
        st.close();
        st = null;
        return err;
      }
      if (rs == null) {
        // Fetches the rows produced by execute; a null result set is reported as -1 with a
        // message.
        rs = st.getResultSet();
        if (rs == null) {
          st.close();
          st = null;
          lasso.setResultMessage("Could not retrieve resultset.");
          return -1;
        }
      }
      ResultSetMetaData meta = rs.getMetaData();
      cols = meta.getColumnCount();
      addColumnInfo(lasso,meta);
      String[] columns = new String[cols];
      // Trace with skip 10, max 5 and 30 rows: rows 1 to 10 are skipped, rows 11 to 15 are sent
      // and max reaches 0; the loop below then counts the last 15, so the host is told 30 rows
      // were found.
      while (max != 0 && rs.next()) {
        if (rows++ < skip) continue;
        for (int c = 0; c < cols; c++) {
          columns[c] = rs.getString(c+1);
        }
        // A failed addResultRow stops sending, but the remaining rows are still counted below.
        if ((err = lasso.addResultRow(columns)) != 0) {
          lasso.setResultMessage("Couldn't add result row");
          break;
        }
        max--;
      }
      while (rs.next()) rows++;
      lasso.setNumRowsFound(rows);
      rs.close();
      st.close();
      st = null;
      return err;
    }
    catch (SQLException se) {
      _log(se.getMessage(),se);
      err = updateResultStatus(lasso,se);
      return err;
    }
    finally {
      // Closes a statement left open by an early exception, and any replacement connection
      // borrowed during a retry.
      if (st != null) {
        st.close();
        _log("[JDBC] Closing statement "+st);
      }
      if (retried != null) retried.close();
    }
  }

  /**
   * Search SQL arrives ready-built; this only rejects empty text and runs it with results
   * returned.
   */
  private int doSearch(LassoCall lasso,String query,Connection conn) throws SQLException {
    if (query == null || query.length() == 0) {
      _log("Error executing -search action: empty SQL statement.");
      return ERR_BAD_PARAM;
    }
    return doSQL(lasso,query,conn,true);
  }

  /**
   * Update SQL arrives ready-built and runs through executeUpdate, so the host receives only the
   * affected row count.
   */
  private int doUpdate(LassoCall lasso,String query,Connection conn) throws SQLException {
    if (query == null || query.length() == 0) {
      _log("Error executing -update action: empty SQL statement.");
      return ERR_BAD_PARAM;
    }
    return doSQL(lasso,query,conn,false);
  }

  /**
   * Delete works like update: empty text is rejected, otherwise the statement's affected row count
   * is reported.
   */
  private int doDelete(LassoCall lasso,String query,Connection conn) throws SQLException {
    if (query == null || query.length() == 0) {
      _log("Error executing -delete action: empty SQL statement.");
      return ERR_BAD_PARAM;
    }
    return doSQL(lasso,query,conn,false);
  }

  /**
   * Add runs the supplied INSERT text through executeUpdate; no generated keys are read back.
   */
  private int doAdd(LassoCall lasso,String query,Connection conn) throws SQLException {
    if (query == null || query.length() == 0) {
      _log("Error executing -add action: empty SQL statement.");
      return ERR_BAD_PARAM;
    }
    return doSQL(lasso,query,conn,false);
  }

  /**
   * One connection pool per data host, built from the outer instance's source, type and moduleName
   * as they are at construction, so a driver change affects only Hosts built afterwards. Each Host
   * binds itself in the JDBCLoader naming context as jdbc/<id> and unbinds on close.
   */
  class Host {

    /**
     * Builds the pool in three stages: a ConnectionPoolDataSource for the driver kind, a
     * SharedPoolDataSource over it, then the pool settings and the naming binding. host.name() is
     * the server or JDBC URL, host.data() the property string, and auth.name() and auth.data() the
     * login. Throws InstantiationException when the server string is blank or no
     * ConnectionPoolDataSource could be made.
     */
    public Host(int id,LassoValue host,LassoValue auth) throws ClassNotFoundException,InstantiationException,IllegalAccessException,NamingException {

      String h = host.name();
      if (h == null || h.trim().length() == 0)
        throw new InstantiationException(
            "Could not create new instance of "+
            source.getName()+" class: missing connection string or serverName property.");

      url = h;
      this.id = id;
      user = auth.name();
      password = auth.data();

      Properties props = parsePropsURL(null,host.data());

      // A Driver class is wrapped by DriverAdapterCPDS, which opens connections through the driver
      // with the host name as its JDBC URL; on this path the parsed properties feed only
      // setPoolAttributes.
      if (type == DRIVER) {
        _log("JDBC properties: "+(props.size() == 0 ? "<n/a>" : ""+EOL+props.toString()));
        cpds = new DriverAdapterCPDS();
        ((DriverAdapterCPDS)cpds).setDriver(source.getName());
        ((DriverAdapterCPDS)cpds).setUrl(url);
      }
      else {
        // Other kinds are configured through their JNDI Reference: the class's own Reference
        // supplies defaults, connection details from the host settings are written into it, and an
        // object factory then builds the configured instance.
        ConnectionPoolDataSource tmpSrc = null;
        Reference ref;
        if (type == DATASOURCE) {
          // Reached only after formatSetDriver has switched to a DATASOURCE class that passed
          // isCPDS, since the outer constructor rejects that kind.
          tmpSrc = new DataSourceAdapter((DataSource)source.newInstance());
        }
        else {
          tmpSrc = (ConnectionPoolDataSource)source.newInstance();
          _log("New driver instance: "+tmpSrc);
        }
        ref = ((Referenceable)tmpSrc).getReference();
        ObjectFactory obFac = null;
        // The factory class named by the Reference is loaded directly when possible; when it
        // cannot be loaded, NamingManager is used below instead.
        String cls = ref.getFactoryClassName();
        if (cls != null) {
          _log("Loading ObjectFactory class: "+cls);
          Class tmp = null;
          try {
            // Special case: override Openbase ObjectFactory
            if (moduleName.equals("com.openbase.jdbc") && cls.equals("com.openbase.jdbc"))
              cls = "com.openbase.jdbc.ObObjectFactory";
            tmp = Class.forName(cls);
          }
          catch (ClassNotFoundException cnf) {
            _log("Could not load ObjectFactory class: "+cnf.getMessage());
          }
          if (tmp != null) {
            obFac = (ObjectFactory)tmp.newInstance();
            _log("Found ObjectFactory: "+cls);
          }
        }

        // The host string is split at the first colon: "dbhost:5432" gives serverName dbhost and
        // 5432 under both portNumber and port; with no colon the whole string is the server and no
        // port is set.
        int pos = url.indexOf(':');
        String port = pos > -1 ?  url.substring(pos+1) : null;
        h = pos > -1 ? url.substring(0,pos) : url;
        addRefAddr(ref,new StringRefAddr("serverName",h));
        if (port != null) {
          addRefAddr(ref,new StringRefAddr("portNumber",port));
          addRefAddr(ref,new StringRefAddr("port",port));
        }
        if (user != null && user.length() > 0) {
          // The login goes under userName when the Reference already has that address, otherwise
          // under user.
          addRefAddr(ref,new StringRefAddr(ref.get("userName")!= null?"userName":"user",user));
        }
        if (password != null && password.length() > 0) {
          addRefAddr(ref,new StringRefAddr("password",password));
        }
        // Only databaseName is copied from the property string into the Reference; all the
        // properties are also passed to the factory as its environment.
        String dbName = props.getProperty("databaseName");
        if (dbName != null && dbName.length() > 0) {
          addRefAddr(ref,new StringRefAddr("databaseName",dbName));
        }

        _log("Properties: "+props);
        try {
          Object tmp = null;
          if (obFac != null) {
            // The factory receives the edited Reference with no name or context and the properties
            // as environment; a null result is logged together with the Reference read again from
            // tmpSrc.
            tmp = obFac.getObjectInstance(ref,null,null,props);
          }
          else tmp = NamingManager.getObjectInstance(ref,null,null,props);
          if (tmp == null && _debugging) {
            StringBuffer buf = new StringBuffer("Error instantiating DataSource using arguments: ");
            ref = ((Referenceable)tmpSrc).getReference();
            buf.append(debug(ref));
            _log(buf.toString());
          }
          cpds = (ConnectionPoolDataSource)tmp;
        }
        catch (Throwable t) {
          // Factory errors are logged, printing a NamingException's root cause instead of the
          // wrapper, and leave cpds null, which the check below turns into InstantiationException.
          _log("Exception in NamingManager.getObjectInstance:");
          Throwable ras = t;
          if (ras != null && ras instanceof javax.naming.NamingException) {
            ras = ((javax.naming.NamingException)ras).getRootCause();
          }
          ras.printStackTrace();
        }
        if (cpds == null) {
          throw new InstantiationException(
              "Could not create new instance of "+
              source.getName()+" class.");
        }
      } // This is the end of else [ if type == DRIVER ] block

      // The SharedPoolDataSource pools connections from cpds for every login, and rebind replaces
      // any earlier binding for the same id.
      ds = new SharedPoolDataSource();
      ds.setConnectionPoolDataSource(cpds);

      setPoolAttributes(props);
      Context root = JDBCLoader.getContext();
      _log("Binding to "+root);
      JDBCLoader.getContext().rebind("jdbc/"+String.valueOf(id),this);
      _log("Host initialization complete.");
    }

    /**
     * Puts addr into ref, replacing the first address of the same type at its position or
     * appending when none exists; addresses without a type are ignored. With [serverName=a,
     * port=1] and port=2 the result is [serverName=a, port=2].
     */
    void addRefAddr(Reference ref,RefAddr addr) {

      if (addr == null || addr.getType() == null) return;

      int pos = -1;
      for (int i = 0; i < ref.size(); i++) {
        RefAddr tmp = ref.get(i);
        if (tmp != null && tmp.getType() != null) {
          if (tmp.getType().equals(addr.getType())) {
            pos = i;
            ref.remove(pos);
            break;
          }
        }
      }
      if (pos != -1) {
        ref.add(pos,addr);
      }
      else ref.add(addr);
    }

    // Helper methods
    Connection getConnection(String name, String pass) throws SQLException {
      return ds.getConnection(name,pass);
    }

    Connection getConnection(LassoCall lasso) throws SQLException {
      LassoValue host = new LassoValue(), auth = new LassoValue();
      if (lasso.getDataHost(host,auth) != 0
          || host.name() == null
          || host.name().length() == 0) {
        _log("Missing host info: "+(host.isEmpty() ? "<null>" : host.toString())+", "+(auth.isEmpty() ? "<null>" : auth.toString()));
        return null;
      }
      return getConnection(auth.name(),auth.data());
    }

    /**
     * Removes the jdbc/<id> binding and closes the pool; exceptions are logged and not rethrown,
     * so callers can close Hosts in a loop.
     */
    void close() {
      try {
        JDBCLoader.getContext().unbind("jdbc/"+String.valueOf(id));
        ds.close();
      }
      catch (Exception e) {
        _log("Exception in Host.close()");
        e.printStackTrace();
      }
    }

    /**
     * Applies pool settings only when properties were given; otherwise the SharedPoolDataSource
     * defaults stay and properties remains null. Within that case max-wait-time defaults to 10000.
     * Numbers go through Integer.parseInt, so a value such as ten throws NumberFormatException out
     * of the constructor, which getPooledConnection reports as no connection. The test flags are
     * true only for the text true, ignoring case: max-active=10&test-on-borrow=yes gives maxActive
     * 10, maxWait 10000 and testOnBorrow false.
     */
    void setPoolAttributes(Properties props) {

      boolean modified = props != null && props.size() > 0;
      _log("Setting pool properties"+(modified ? ": "+props : "..."));
      String val;
      if (modified) {
        if ((val = props.getProperty(POOL_MAX_ACTIVE)) != null) {
          ds.setMaxActive(Integer.parseInt(val));
        }
        if ((val = props.getProperty(POOL_MAX_WAIT,"10000")) != null) {
          ds.setMaxWait(Integer.parseInt(val));
        }
        if ((val = props.getProperty(POOL_MAX_IDLE)) != null) {
          ds.setMaxIdle(Integer.parseInt(val));
        }
        if ((val = props.getProperty(TEST_VALIDATE_QUERY)) != null) {
          ds.setValidationQuery(val);
        }
        if ((val = props.getProperty(TEST_ON_BORROW)) != null) {
          ds.setTestOnBorrow(new Boolean(val));
        }
        if ((val = props.getProperty(TEST_ON_RETURN)) != null) {
          ds.setTestOnReturn(new Boolean(val));
        }
        if ((val = props.getProperty(TEST_WHILE_IDLE)) != null) {
          ds.setTestWhileIdle(new Boolean(val));
        }
        properties = props;
      }
    } // of Host.setPoolAttributes method

    Properties getProperties() {
      return properties;
    }

    String getURL() {
      return url;
    }

    int getID() {
      return id;
    }

    private String
      url,
      name,
      user,
      password;

    private Properties properties;

    private int id;

    private ConnectionPoolDataSource cpds = null;
    private SharedPoolDataSource ds = null;
  }

  // Methods which modify the state of the JDBC engine
  private int formatSetDriver(LassoCall lasso,LassoValue paramRef) {
    // Switches this module to another class from friends, named by the parameter's name or, when
    // that is blank, its data. Unknown names get ERR_NOT_FOUND and plain DataSources that fail
    // isCPDS get ERR_BAD_PARAM. It closes and clears all Hosts so that the next action rebuilds
    // pools with the new class, and records the class in jdbc_drivers under fileName.
    String classname = paramRef.name();
    if (classname == null || classname.trim().length() == 0) classname = paramRef.data();
    if (classname == null || classname.trim().length() == 0) {
      _log("Driver class name cannot be empty.");
      lasso.setResultMessage("Driver class name cannot be empty.");
      return ERR_BAD_PARAM;
    }
    classname = classname.trim();
    DriverClassInfo dci = null;
    Enumeration en = friends.elements();
    while (en.hasMoreElements()) {
      DriverClassInfo next = (DriverClassInfo)en.nextElement();
      // Matching is by exact, case-sensitive class name.
      if (classname.equals(next.getDriver().getName())) {
        dci = next;
        break;
      }
    }
    if (dci == null) {
      _log(classname+" class not found.");
      lasso.setResultMessage(classname+" class not found.");
      return ERR_NOT_FOUND;
    }
    if (dci.getType() == DATASOURCE && !isCPDS(dci.getDriver())) {
      _log("Basic DataSource not supported. Use Driver class instead.");
      lasso.setResultMessage("Basic DataSource not supported. Use Driver class instead.");
      return ERR_BAD_PARAM;
    }
    // Close all open connections -- will be re-opened by the next jdbc op
    // if the driver successfully changed...
    if (hosts.size() > 0) {
      _log("Closing all hosts...");
      closeAll();
      _log("Done.");
    }
    hosts.clear();
    // Modify the driver info and update the registry
    source = dci.getDriver();
    type = dci.getType();
    String[][] ret = StoreManExecute("SELECT driver_name FROM jdbc_drivers WHERE file_name = '"+fileName+"'");
    // A non-null result from the select leads to an UPDATE of the row for fileName; only a null
    // result leads to an INSERT.
    if (ret != null) {
      StoreManExecute("UPDATE jdbc_drivers SET driver_name = '"+classname+"' WHERE file_name = '"+fileName+"'");
    }
    else StoreManExecute("INSERT INTO jdbc_drivers (file_name, driver_name) VALUES ('"+fileName+"','"+classname+"')");
    // For a Driver class a new instance replaces driver; this runs after source, type and the
    // registry row have already changed, so a failure returns -1 with those changes in place.
    if (dci.getType() == DRIVER) {
      try {
        driver = (Driver)source.newInstance();
      }
      catch (Exception e) {
        _log("Driver change error: ",e);
        return -1;
      }
    }
    _log("Driver change successuful.");
    return 0;
  }

  /**
   * Closes and forgets the Host whose id is in the parameter's name. Text that is not a number
   * leaves id at 0, so abc, like 0, gives ERR_NOT_FOUND; a valid id with no Host still returns 0.
   */
  private int formatDeleteHost(LassoCall lasso,LassoValue paramRef) {
    int id = 0;
    if (paramRef.name() == null || paramRef.name().trim().length() == 0) {
      _log("Missing host id.");
      return -1;
    }
    try {
      id = Integer.parseInt(paramRef.name());
    }
    catch (NumberFormatException e) {
    }
    if (id == 0) {
      _log("Invalid host id (0)");
      return ERR_NOT_FOUND;
    }
    Host h = (Host)hosts.remove(String.valueOf(id));
    if (h != null) {
      _log("Closing host pool.");
      h.close();
      h = null;
    }
    return 0;
  }

  /**
   * Answers whether a URL suits this module: a Driver decides through acceptsURL, other known
   * kinds always accept, and UNKNOWN never does; the answer is returned as a Lasso boolean.
   */
  private int formatAcceptsURL(LassoCall lasso,String param) throws SQLException {
    LassoTypeRef ref = new LassoTypeRef();
    if (type == DRIVER) {
      lasso.typeAllocBoolean(ref,driver.acceptsURL(param));
    }
    else lasso.typeAllocBoolean(ref,(type == UNKNOWN) ? false : true);
    return lasso.returnTagValue(ref);
  }

  /**
   * Returns [class name, 3, major version, minor version, JDBC compliant] for a Driver and [class
   * name, kind code] for other kinds; ERR_NOT_FOUND when no class is set.
   */
  private int formatDriverInfo(LassoCall lasso) throws SQLException {
    int err = ERR_OTHER;
    if (source == null) {
      _log("Null driver class (the driver has not been set yet)");
      return ERR_NOT_FOUND;
    }
    LassoTypeRef[] ary = null;
    if (type == DRIVER) {
      ary = new LassoTypeRef[5];
      for (int i = 0; i < ary.length; i++) {
        ary[i] = new LassoTypeRef();
      }
      lasso.typeAllocString(ary[0],source.getName());
      lasso.typeAllocInteger(ary[1],DRIVER);
      lasso.typeAllocInteger(ary[2],driver.getMajorVersion());
      lasso.typeAllocInteger(ary[3],driver.getMinorVersion());
      lasso.typeAllocBoolean(ary[4],driver.jdbcCompliant());
    }
    else {
      ary = new LassoTypeRef[2];
      ary[0] = new LassoTypeRef();
      ary[1] = new LassoTypeRef();
      lasso.typeAllocString(ary[0],source.getName());
      lasso.typeAllocInteger(ary[1],type);
    }
    LassoTypeRef out = new LassoTypeRef();
    if ((err = lasso.typeAllocArray(out,ary)) == 0) {
      err = lasso.returnTagValue(out);
    }
    return err;
  }

  /**
   * Returns an array with one pair (class name, kind code) for each entry of friends, in vector
   * order; ERR_NOT_FOUND without a friends list.
   */
  private int formatDriverClasses(LassoCall lasso) throws SQLException {
    if (friends == null) {
      return ERR_NOT_FOUND;
    }
    _log("Total drivers found: "+friends.size());
    LassoTypeRef pair = new LassoTypeRef();
    LassoTypeRef out = new LassoTypeRef();
    LassoTypeRef name_ref = new LassoTypeRef();
    LassoTypeRef type_ref = new LassoTypeRef();
    lasso.typeAllocArray(out,null);
    for (int i = 0; i < friends.size(); i++) {
      DriverClassInfo dci = (DriverClassInfo)friends.get(i);
      lasso.typeAllocString(name_ref,dci.getDriver().getName());
      lasso.typeAllocInteger(type_ref,dci.getType());
      lasso.typeAllocPair(pair,name_ref,type_ref);
      lasso.arraySetElement(out,i,pair);
    }
    return lasso.returnTagValue(out);
  }

  private DriverPropertyInfo[] getPoolProperties() {
    DriverPropertyInfo[] ary = new DriverPropertyInfo[4];
    ary[0] = new DriverPropertyInfo(POOL_MAX_ACTIVE,"0");
    ary[1] = new DriverPropertyInfo(POOL_MAX_IDLE,"0");
    ary[2] = new DriverPropertyInfo(POOL_MAX_WAIT,"10000");
    ary[3] = new DriverPropertyInfo(TEST_VALIDATE_QUERY,"SELECT 1 AS COL");
    ary[0].description = "Max number of allowed connections";
    ary[1].description = "Max number of idle connections";
    ary[2].description = "How long to wait for an idle connection (ms)";
    ary[3].description = "Validation query (must return at least one row)";
    return ary;
  }

  /**
   * Property names and default values taken from a fresh instance's Reference; built on the first
   * property-info request for a non-driver kind and reused afterwards.
   */
  private Hashtable defaults = null;

  /**
   * Describes the properties a host may set, as an array of maps keyed by PROPERTY_INFO_KEYS. A
   * Driver needs a URL in the parameter's name and properties text in its data, which is loaded
   * with Properties.load and passed to getPropertyInfo. Other kinds list their Reference addresses
   * except the server, port, user and password entries, which the Host fills from host settings;
   * each becomes an optional entry whose description is its name. Hashtable order is unspecified,
   * so entry order can vary.
   */
  private int formatPropertyInfo(LassoCall lasso,LassoValue paramsRef) throws SQLException {

    if (type == DRIVER && (paramsRef.name() == null || paramsRef.data() == null)) return ERR_OTHER;
    if (type == UNKNOWN) return ERR_NOT_FOUND;
    DriverPropertyInfo[] info = null;
    if (type == DRIVER) {
      Properties props = new Properties();
      if (paramsRef.data() != null) {
        ByteArrayInputStream bis = new ByteArrayInputStream(paramsRef.data().getBytes());
        try {
          props.load(bis);
        }
        catch (IOException e) {
          return ERR_READ_PROPS;
        }
      }
      info = driver.getPropertyInfo(paramsRef.name(),props);
    }
    else {
      if (defaults == null) {
        try {
          _log("Getting properties for "+source.getName());
          Referenceable tmp = (Referenceable)source.newInstance();
          Reference ref = tmp.getReference();
          defaults = new Hashtable();
          for (int i = 0; i < ref.size(); i++) {
            RefAddr addr = ref.get(i);
            // This local type shadows the field type inside the loop.
            String type;
            if (!("serverName".equalsIgnoreCase(type = addr.getType()) ||
                "port".equalsIgnoreCase(type) ||
                "portNumber".equalsIgnoreCase(type) ||
                "user".equalsIgnoreCase(type) ||
                "userName".equalsIgnoreCase(type) ||
                "password".equalsIgnoreCase(type))) {
              Object tmpV = addr.getContent();
              if (tmpV == null) defaults.put(addr.getType(),"");
              else defaults.put(addr.getType(),tmpV.toString());
            }
          }
        }
        catch (Throwable t) {
          Throwable ras = t;
          if (ras instanceof javax.naming.NamingException) {
            ras = ((javax.naming.NamingException)ras).getRootCause();
          }
          _log("Exception in getReference(): "+ras.getMessage());
          ras.printStackTrace();
          return ERR_NOT_FOUND;
        }
      }
      else _log("Defaults: "+defaults);
      info = new DriverPropertyInfo[defaults.size()];
      Iterator it = defaults.entrySet().iterator();
      int x = 0;
      while (it.hasNext()) {
        Map.Entry pair = (Map.Entry)it.next();
        info[x] = new DriverPropertyInfo((String)pair.getKey(),(String)pair.getValue());
        info[x].description = (String)pair.getKey();
        x++;
      }
    }
    if (info == null) {
      return ERR_NOT_FOUND;
    }

    boolean addPoolProps = false;
    int err = ERR_OTHER;
    LassoTypeRef[] keys = new LassoTypeRef[PROPERTY_INFO_KEYS.length];
    LassoTypeRef[] vals = new LassoTypeRef[keys.length];
    LassoTypeRef[] list = new LassoTypeRef[info.length];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = new LassoTypeRef();
      if ((err = lasso.typeAllocString(keys[i],PROPERTY_INFO_KEYS[i])) != 0) {
        return err;
      }
    }
    for (int i = 0; i < keys.length; i++) {
      vals[i] = new LassoTypeRef();
    }
    do {
      // vals is refilled for each descriptor before typeAllocMap pairs keys with vals for that
      // descriptor's map; choices become an array, or null when there are none.
      for (int i = 0; i < info.length; i++) {
        if ((err = lasso.typeAllocString(vals[0],info[i].name)) != 0 ||
            (err = lasso.typeAllocString(vals[1],info[i].value)) != 0 ||
            (err = lasso.typeAllocBoolean(vals[2],info[i].required)) != 0 ||
            (err = lasso.typeAllocString(vals[3],info[i].description)) != 0) {
          return err;
        }
        if (info[i].choices == null || info[i].choices.length == 0) {
          lasso.typeAllocNull(vals[4]);
        }
        else {
          LassoTypeRef[] tmp = new LassoTypeRef[info[i].choices.length];
          for (int t = 0; t < tmp.length; t++) {
            tmp[t] = new LassoTypeRef();
            if ((err = lasso.typeAllocString(tmp[t],info[i].choices[t])) != 0) {
              return err;
            }
          }
          if ((err = lasso.typeAllocArray(vals[4],tmp)) != 0) {
            return err;
          }
        }
        list[i] = new LassoTypeRef();
        if ((err = lasso.typeAllocMap(list[i],keys,vals)) != 0) {
          return err;
        }
      }
      if (addPoolProps) {
        info = getPoolProperties();
        addPoolProps = false;
      }
      else break;
    } while (info != null);
    LassoTypeRef out = new LassoTypeRef();
    if ((err = lasso.typeAllocArray(out,list)) == 0) {
      err = lasso.returnTagValue(out);
    }
    return err;
  }

  /**
   * Calls DatabaseMetaData methods by name for tags. -methods or -keywords returns the names of
   * all public methods of the driver's metadata class. -returntype and -paramtypes describe the
   * chosen method's return and parameter types. Otherwise the method is invoked with converted
   * parameters and its result is returned as a Lasso value.
   */
  private int formatMetaInfo(LassoCall lasso,Connection conn) throws SQLException {

    int err = ERR_BAD_PARAM;
    boolean doJavaValue = false;
    DatabaseMetaData meta = conn.getMetaData();
    Method[] aryMethods = meta.getClass().getMethods();
    Method dbmeta = null;
    int max = aryMethods.length;

    Object[] call_params = null;
    LassoTypeRef lassoOutput = new LassoTypeRef();

    // Check if -Methods was requested
    if (lasso.tagParamIsDefined("-methods") == 0 || lasso.tagParamIsDefined("-keywords") == 0) {
    
      LassoTypeRef[] ary = new LassoTypeRef[max];
      // getMethods also includes the inherited Object methods, and an overloaded name appears once
      // per overload.
      for (int x = 0; x < max; x++) {
        ary[x] = new LassoTypeRef();
        if ((err = lasso.typeAllocString(ary[x],aryMethods[x].getName())) != 0) break;
      }
      if (err == 0 && (err = lasso.typeAllocArray(lassoOutput,ary)) == 0) {
        err = lasso.typeAllocReference(lassoOutput,lassoOutput);
        err = lasso.returnTagValue(lassoOutput);
      }
      return err;
    }

    IntValue iv = new IntValue();
    lasso.getTagParamCount(iv);
    int numParams = iv.intValue();
    if (numParams < 1) return ERR_BAD_PARAM;

    LassoValue val = new LassoValue();

    lasso.getTagParam(0,val);
    String javaFuncName = val.name();
    // The first method whose name matches, ignoring case, wins; getMethods has no fixed order, so
    // for an overloaded name such as supportsConvert it is not fixed which overload is used.
    for (int i = 0; i < max; i++) {
      if (aryMethods[i].getName().equalsIgnoreCase(javaFuncName)) {
        dbmeta = aryMethods[i];
        break;
      }
    }
    if (dbmeta == null) {
      _log("Method "+javaFuncName+" not found in the DatabaseMetaData class");
      return ERR_BAD_PARAM;
    }

    Class ret_value_class = dbmeta.getReturnType();

    if (lasso.tagParamIsDefined("-returntype") == 0) {
      if (lasso.findTagParam("-returntype",val) == 0) {
        // Any value of -returntype other than java selects Lasso type names: -returntype=lasso for
        // getMaxConnections, which returns int, gives integer, while the default gives int.
        doJavaValue = val.data() != null && !val.data().equalsIgnoreCase("java");
      }
      err = lasso.typeAllocString(lassoOutput,doJavaValue ? mapJavaClassToLassoTypeName(ret_value_class.getName()) : ret_value_class.getName());
      if (err == 0) err = lasso.returnTagValue(lassoOutput);
      return err;
    }
    Class[] javaParamTypes = dbmeta.getParameterTypes();
    numParams = javaParamTypes.length;

    if (lasso.tagParamIsDefined("-paramtypes") == 0) {
      if (lasso.findTagParam("-paramtypes",val) == 0) {
        doJavaValue = val.data() != null && !val.data().equalsIgnoreCase("java");
      }
      // Return the parameter type names
      LassoTypeRef[] types = new LassoTypeRef[numParams];
      int x = 0;
      for (; x < numParams; x++) {
        types[x] = new LassoTypeRef();
        lasso.typeAllocString(types[x],doJavaValue ? mapJavaClassToLassoTypeName(javaParamTypes[x].getName()) : javaParamTypes[x].getName());
      }
      if (lasso.typeAllocArray(lassoOutput,types) == 0) {
        err = lasso.typeAllocReference(lassoOutput,lassoOutput);
        if (err == 0) {
          err = lasso.returnTagValue(lassoOutput);
        }
      }
      return err;
    }

    LassoTypeRef lassoParams = new LassoTypeRef();
    // Parameters come from a -params value or, without it, from the second positional parameter,
    // which must be a Lasso array; without either the call returns before invoking, even for a
    // method that takes no arguments.
    if (lasso.findTagParam2("-params",lassoParams) != 0) {
      if (lasso.getTagParam2(1,lassoParams) != 0 ||
          (err = lasso.typeGetName(lassoParams,val)) != 0 ||
          !val.name().equalsIgnoreCase("array")) {
        return err;
      }
    }
    if (lassoParams.isNull()) return ERR_BAD_PARAM;

    // Conversion fails when the array length differs from the method's parameter count.
    call_params = LassoToJavaArray(lasso,lassoParams,javaParamTypes);
    if (call_params == null) return ERR_BAD_PARAM;
    if (call_params == null) call_params = new Object[0];
    try {
      // Invocation errors, including a wrong argument type, are logged and not raised as an
      // exception.
      Object retObj = dbmeta.invoke(meta,call_params);
      err = returnJavaObject(lasso,retObj);
    }
    catch (Exception e) {
      _log("[JDBC] Could not invoke java method \""+javaFuncName+"\":",e);
    }
    return err;
  }

  private int formatHostInfo(LassoCall lasso,Connection conn) throws SQLException {
    return lasso.setResultMessage("Not implemented");
  }

  /**
   * This method will convert a Lasso array to a Java Object array
   * using the Java Class array describing the elements' java type.
   */
  private Object[] LassoToJavaArray(LassoCall lasso, LassoTypeRef ref, Class[] javaParams) {

    Object[] ret = null;
    IntValue iv = new IntValue();
    FloatValue fv = new FloatValue();
    LassoValue type = new LassoValue(), val = new LassoValue();

    int err = 0;
    // A reference that is not an array, or an array whose length differs from javaParams, returns
    // null.
    if ((err = lasso.arrayGetSize(ref,iv)) != 0) {
      _log("-params parameter must be an array, err: "+err);
      return ret;
    }
    int max = iv.intValue();
    if (javaParams.length != max) {
      _log("LassoToJavaArray: expected "+javaParams.length+" parameters, found "+max);
      return ret;
    }
    ret = new Object[max];

    String jType = null;
    LassoTypeRef tmpref = new LassoTypeRef();

    for (int i = 0; i < max; i++) {

      lasso.arrayGetElement(ref,i,tmpref);
      lasso.typeGetName(tmpref,type);
      err = lasso.typeGetString(tmpref,val);

      jType = javaParams[i].getName();
      // A Lasso null leaves the Java argument null, which Method.invoke rejects for a primitive
      // parameter.
      if (type.name().equalsIgnoreCase("null")) {
        // Null value found, leave the return element null.
      }
      else if (jType.startsWith("[")) {
        // For array parameters the element class comes from the JVM name, e.g. [Ljava.lang.String;
        // gives java.lang.String, and each element is converted recursively with that class.
        if (lasso.arrayGetSize(tmpref,iv) == 0) {
          if (jType.startsWith("[L")) {
            jType = jType.substring(2,jType.length()-1);
          }
          else jType = jType.substring(1);
          Class[] cTypes = new Class[iv.intValue()];
          Class cl;
          try {
            cl = Class.forName(jType);
            for (int x = 0; x < iv.intValue(); x++) cTypes[x] = cl;
            ret[i] = LassoToJavaArray(lasso,tmpref,cTypes);
          }
          catch (ClassNotFoundException e) {
            _log("Couldn't load class "+jType);
          }
        }
      }
      else if (jType.equals("java.lang.String")) {
        if (lasso.typeGetString(tmpref,val) == 0) {
          ret[i] = new String(val.name());
        }
      }
      else if (jType.equals("java.lang.Integer") || jType.equals("int")) {
        // Integer-like kinds read the Lasso value as an integer and narrow it with the matching
        // IntValue accessor.
        if (lasso.typeGetInteger(tmpref,iv) == 0) {
          ret[i] = new Integer(iv.intValue());
        }
      }
      else if (jType.equals("java.lang.Boolean") || jType.equals("boolean")) {
        if (lasso.typeGetBoolean(tmpref,iv) == 0) {
          ret[i] = new Boolean(iv.booleanValue());
        }
      }
      else if (jType.equals("java.lang.Float") || jType.equals("float")) {
        if (lasso.typeGetDecimal(tmpref,fv) == 0) {
          ret[i] = new Float(fv.floatValue());
        }
      }
      else if (jType.equals("java.lang.Long") || jType.equals("long")) {
        if (lasso.typeGetInteger(tmpref,iv) == 0) {
          ret[i] = new Long(iv.longValue());
        }
      }
      else if (jType.equals("java.lang.Short") || jType.equals("short")) {
        if (lasso.typeGetInteger(tmpref,iv) == 0) {
          ret[i] = new Short(iv.shortValue());
        }
      }
      else if (jType.equals("java.lang.Byte") || jType.equals("byte")) {
        if (lasso.typeGetInteger(tmpref,iv) == 0) {
          ret[i] = new Byte(iv.byteValue());
        }
      }
      else if (jType.equals("java.lang.Double") || jType.equals("double")) {
        if (lasso.typeGetDecimal(tmpref,fv) == 0) {
          ret[i] = new Double(fv.doubleValue());
        }
      }
      else if (jType.equals("java.lang.Character") || jType.equals("char")) {
        // A char takes the first character of the Lasso string.
        if (lasso.typeGetString(tmpref,val) == 0) {
          ret[i] = new Character(val.name().charAt(0));
        }
      }
      else {
        // An unsupported type leaves the element null and sets ERR_BAD_PARAM as the result code,
        // yet conversion goes on and the array is still returned.
        lasso.setResultMessage("Connot convert parameter "+i+" to "+javaParams[i].getName());
        lasso.setResultCode(ERR_BAD_PARAM);
      }
    }
    return ret;
  }

  /**
   * @description  This function accepts a java class or primitive name
   *  (for example "[Ljava.lang.String;" or "java.lang.Boolean" or "I")
   *  as an input and returns a corresponding lasso primitive name.
   */
  private static String mapJavaClassToLassoTypeName(String jname) {

    if (jname.startsWith("[") || jname.equals("java.sql.ResultSet")) return "array";
    if (jname.startsWith("L") && jname.endsWith(";")) {
      jname = jname.substring(1,jname.length()-1); // Remove L...; tag
    }
    if (jname.length() == 1) {
      // Must be a primitive element
      if (jname.equals("V")) return "null";
      if (jname.equals("Z")) return "boolean";
      if (jname.equals("I") || jname.equals("S") || jname.equals("J") || jname.equals("B")) return "integer";
      if (jname.equals("F") || jname.equals("D")) return "decimal";
      if (jname.equals("C")) return "string";
      return jname;
    }
    if (jname.startsWith("java.lang.")) {
      // Must be a reference type
      if (jname.endsWith("String") || jname.endsWith("StringBuffer") || jname.endsWith("Character")) return "string";
      if (jname.endsWith("Boolean")) return "boolean";
      if (jname.endsWith("Integer") || jname.endsWith("Long") || jname.endsWith("Byte") || jname.endsWith("Short")) return "integer";
      if (jname.endsWith("Float") || jname.endsWith("Double") || jname.endsWith("Number")) return "decimal";
      if (jname.endsWith("Void")) return "null";
      return jname;
    }
    else {
      // Not a single letter or a java.lang.* reference type - should be a regular primitive
      if (jname.equals("void")) return "null";
      if (jname.equals("boolean")) return "boolean";
      if (jname.equals("int") || jname.equals("long") || jname.equals("short") || jname.equals("byte")) return "integer";
      if (jname.equals("float") || jname.equals("double")) return "decimal";
      if (jname.equals("char")) return "string";
      return jname;
    }
  }

  /**
   * Builds one Lasso value from a Java object by its mapped type name. The == tests rely on
   * mapJavaClassToLassoTypeName returning these string literals, which are interned; an unmapped
   * class name returned unchanged never matches and goes to the toString branch. For null the
   * reference is left unallocated.
   */
  private LassoTypeRef allocLassoType(LassoCall lasso, String lassoType, Object jobj) {

    LassoTypeRef newarg = new LassoTypeRef();

    if (lassoType == "integer") {
      lasso.typeAllocInteger(newarg,((java.lang.Number)jobj).longValue());
    }
    else if (lassoType == "decimal") {
      lasso.typeAllocDecimal(newarg,((java.lang.Number)jobj).doubleValue());
    }
    else if (lassoType == "boolean") {
      lasso.typeAllocBoolean(newarg,((java.lang.Boolean)jobj).booleanValue());
    }
    else if (lassoType == "array") {
      int size = Array.getLength(jobj);
      lassoType = mapJavaClassToLassoTypeName(jobj.getClass().getName().substring(1)); // Remove one array delimiter
      LassoTypeRef[] parray = new LassoTypeRef[size];
      for (int y = 0; y < size; y++) {
        parray[y] = allocLassoType(lasso,lassoType,Array.get(jobj,y));
      }
      if (lasso.typeAllocArray(newarg,parray) == 0) {
        lasso.typeAllocReference(newarg,newarg);
      }
    }
    else if (lassoType != "null") {
      lasso.typeAllocString(newarg,jobj.toString());
    }
    return newarg;
  }

  /**
   * Returns a reflective call's result to the tag. A ResultSet becomes an array of row arrays
   * whose first row holds the column names and whose later rows hold the column values as strings;
   * it is closed afterwards. Other objects go through allocLassoType, and a null result returns
   * nothing with status 0.
   */
  private int returnJavaObject(LassoCall lasso,Object toReturn) {

    LassoTypeRef newarg = null;
    int err = 0;

    if (toReturn != null) {
      // Handle result sets
      if (ResultSet.class.isAssignableFrom(toReturn.getClass())) {
        try {
          ResultSet rs = (ResultSet)toReturn;
          ResultSetMetaData rsmd = rs.getMetaData();
          int col_count = rsmd.getColumnCount();
          LassoTypeRef row = new LassoTypeRef();
          LassoTypeRef[] header = new LassoTypeRef[col_count];
          for (int x = 0; x < col_count; x++) {
            header[x] = new LassoTypeRef();
            err = lasso.typeAllocString(header[x],rsmd.getColumnName(x+1));
          }
          int row_count = 0;
          newarg = new LassoTypeRef();
          err = lasso.typeAllocArray(newarg,null);
          if (err == 0 &&
              (err = lasso.typeAllocArray(row,header)) == 0 &&
              (err = lasso.typeAllocReference(row,row)) == 0 &&
              (err = lasso.arraySetElement(newarg,row_count++,row)) == 0) {
            while (rs.next()) {
              for (int x = 0; x < col_count; x++) {
                err = lasso.typeAllocString(header[x],rs.getString(x+1));
              }
              if (err != 0) break;
              err = lasso.typeAllocArray(row,header);
              if (err != 0) break;
              err = lasso.arraySetElement(newarg,row_count++,row);
            }
          }
          rs.close();
          if (err == 0) {
            lasso.typeAllocReference(newarg,newarg); // By reference
          }
        }
        catch (SQLException se) {
          System.err.println("Error converting ResultSet to an array: "+se.getMessage());
          se.printStackTrace();
        }
      }
      else {
        newarg = allocLassoType(lasso,mapJavaClassToLassoTypeName(toReturn.getClass().getName()),toReturn);
      }
    }
    // Finally, return the result as the output of this call...
    if (err == 0 && newarg != null) {
      err = lasso.returnTagValue(newarg);
    }
    return err;
  }

  /**
   * Puts the driver's message into the host result, logs it at level 0 and returns the vendor
   * error code as the status. In debug mode the whole chain from getNextException is logged,
   * numbered from 1.
   */
  private int updateResultStatus(LassoCall lasso, SQLException se) {
    int code = 0;
    if (se != null) {
      lasso.setResultMessage("JDBC Error: "+se.getMessage());
      LassoCall.log(0,"JDBC Error: "+se.getMessage());
      code = se.getErrorCode();
      if (_debugging) {
        StringBuffer buf = new StringBuffer("Nested exception:"+EOL);
        int counter = 1;
        while (se != null) {
          buf.append("\t[").append(counter++).append("] ");
          buf.append("Message: ").append(se.getMessage()).append(EOL);
          buf.append("\t    SQLState: ").append(se.getSQLState()).append(EOL);
          buf.append("\t    ErrorCode: ").append(se.getErrorCode());
          se = se.getNextException();
        }
        _log(buf.toString());
      }
    }
    return code;
  }

  private void _log(String msg) {
    _log(msg,null);
  }

  /**
   * Writes only when JDBCLoader supplies a log writer; each message gets the timestamp prefix,
   * followed by a stack trace when one is given.
   */
  private void _log(String msg,Throwable t) {
    PrintWriter pw = JDBCLoader.getLogWriter();
    if (pw != null) {
      pw.println(df.format(new java.util.Date())+msg);
      if (t!=null) t.printStackTrace(pw);
    }
  }

  private void dprintln(String msg) {
    System.out.println(df.format(new java.util.Date())+msg);
  }

  /**
   * Convenience method to return a String representation of a Date
   * parameter.
   * @param  date  The Date to format
   * @return  The formatted String
   */
  public static String FormatAsSQLDate(java.util.Date date)
  {
    // Gives yyyy-mm-dd hh:mm:ss in the JVM's default time zone by joining the java.sql.Date and
    // Time string forms.
    return new java.sql.Date(date.getTime()).toString() + ' '
      + new Time(date.getTime()).toString();
  }

  private int sqlToLassoType(int code) {
    int ret_val = 0;
    switch (code)
    {
      case Types.BIT:
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.NUMERIC:
      case Types.INTEGER:
      case Types.SMALLINT:
        ret_val = LASSO_TYPE_INTEGER;
        break;
      case Types.LONGVARBINARY:
      case Types.BINARY:
      case Types.BLOB:
      case Types.CLOB:
        ret_val = LASSO_TYPE_BYTES;
        break;
      case Types.LONGVARCHAR:
      case Types.CHAR:
        ret_val = LASSO_TYPE_STRING;
        break;
      case Types.NULL:
        ret_val = LASSO_TYPE_NULL;
        break;
      case Types.DECIMAL:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        ret_val = LASSO_TYPE_DECIMAL;
        break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        ret_val = LASSO_TYPE_DATETIME;
        break;
      case Types.OTHER:
      case Types.JAVA_OBJECT:
        ret_val = LASSO_TYPE_OBJECT;
        break;
      case Types.ARRAY:
        ret_val = LASSO_TYPE_ARRAY;
        break;
      case Types.REF:
        ret_val = LASSO_TYPE_REFERENCE;
        break;
    }
    return ret_val;
  }

  /**
   * Appends the qualified table name for doInfo: the quoted database name and a separator; with
   * schema support, an unquoted schema from getSchemaName, the middle getDataHost value or
   * _SchemaName, plus a separator; then the quoted table name and a space. With double quotes and
   * a dot this gives "sales".public."items" followed by a space. Returns false without appending
   * when the table or database name is missing.
   */
  private boolean addTarget(LassoCall lasso,StringBuffer buf) {
    LassoValue datatable = new LassoValue(),dsName = new LassoValue();
    int err = lasso.getTableName(datatable);
    if (err != 0 || datatable.data() == null || datatable.data().length() == 0) {
      return false;
    }
    err = lasso.getDataSourceName(dsName,null,null);
    if (err != 0 || dsName.data() == null || dsName.data().length() == 0) {
      return false;
    }
    buf.append(_QuoteCharacter).append(dsName.data()).append(_RQ).append(_CatalogSeparator);
    if (_SupportsSchemas) {
      LassoValue schema = new LassoValue();
      err = lasso.getSchemaName(schema);
      if (err == 0 && schema.data() != null && schema.data().length() != 0) {
        buf.append(schema.data());
      }
      else {
        err = lasso.getDataHost(null,schema,null);
        if (err == 0 && schema.name() != null && schema.name().length() > 0) {
          buf.append(schema.name());
        }
        else buf.append(_SchemaName);
      }
      buf.append(_CatalogSeparator);
    }
    buf.append(_QuoteCharacter).append(datatable.data()).append(_RQ).append(' ');
    return true;
  }

  /**
   * Prefixes each single quote, and each occurrence of a one-character escape string, with the
   * escape string; an empty escape falls back to a single quote. With the default, O'Brien becomes
   * O''Brien; with a backslash escape, O'Brien becomes O\'Brien and each backslash is doubled.
   * null returns null.
   */
  private String escapeValue(String value) {
    if (value == null) return null;
    String esc = (_EscapeCharacter == null || _EscapeCharacter.length() == 0) ? "'" : _EscapeCharacter;
    StringBuffer out = new StringBuffer(value.length()+8);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\'' || (esc.length() == 1 && esc.charAt(0) == c)) out.append(esc);
      out.append(c);
    }
    return out.toString();
  }

  private void addSearchField(StringBuffer buf,LassoValue value,int opID) {
    String v = escapeValue(value.data());
    switch (opID) {
      case OP_AND:
        buf.append(" AND ");
        break;
      case OP_OR:
        buf.append(" OR '").append(v).append("'");
        break;
      case OP_EQ:
        buf.append(" = '").append(v).append("'");
        break;
      case OP_GT:
        buf.append(" > '").append(v).append("'");
        break;
      case OP_GTE:
        buf.append(" >= '").append(v).append("'");
        break;
      case OP_LT:
        buf.append(" < '").append(v).append("'");
        break;
      case OP_LTE:
        buf.append(" <= '").append(v).append("'");
        break;
      case OP_LIKE_AFTER:
        buf.append(" LIKE '%").append(v).append("'");
        break;
      case OP_LIKE_BOTH:
        buf.append(" LIKE '%").append(v).append("%'");
        break;
      case OP_NOT_LIKE_AFTER:
        buf.append(" NOT LIKE '%").append(v).append("'");
        break;
      case OP_NOT_LIKE:
        buf.append(" NOT LIKE '").append(v).append("%'");
        break;
      case OP_NOT_LIKE_BOTH:
        buf.append(" NOT LIKE '%").append(v).append("%'");
        break;
      case OP_NOT_EQ:
        buf.append(" <> '").append(v).append("'");
        break;
      default:
        buf.append(" LIKE '").append(v).append("%'");
    }
  }

  private boolean addPrimaryKeySearch(LassoCall lasso,StringBuffer sql) {
    LassoValue pkCol = new LassoValue();
    if (lasso.getPrimaryKeyColumn(pkCol) == 0 &&
        pkCol.name() != null && pkCol.name().length() > 0) {
      sql.append(" WHERE ").append(_QuoteCharacter).append(pkCol.name()).append(_RQ).append(" = ");
      if (pkCol.data() != null && pkCol.data().length() > 0) {
        addSearchValue(sql,pkCol.data(),LASSO_TYPE_NULL);
        return true;
      }
    }
    return false;
  }

  /**
   * Reports each column's name, nullability (1 only for columnNullable, so unknown counts as not
   * nullable), Lasso type and access mode to the host. Integer, decimal and date or time JDBC
   * types map to their Lasso types and NULL to null; everything else, binary and CLOB included, is
   * reported as string.
   */
  private void addColumnInfo(LassoCall lasso, ResultSetMetaData rsmeta) throws SQLException {

    int type,cols = rsmeta.getColumnCount();
    for (int x = 1; x <= cols; x++) {
      switch (rsmeta.getColumnType(x))
      {
        case Types.BIT:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.INTEGER:
        case Types.SMALLINT:
          type = LASSO_TYPE_INTEGER;
          break;
        case Types.NULL:
          type = LASSO_TYPE_NULL;
          break;
        case Types.DECIMAL:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
          type = LASSO_TYPE_DECIMAL;
          break;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
          type = LASSO_TYPE_DATETIME;
          break;
        default:
          type = LASSO_TYPE_STRING;
      }
      lasso.addColumnInfo(rsmeta.getColumnName(x),
                          rsmeta.isNullable(x) == ResultSetMetaData.columnNullable ? 1 : 0,
                          type,
                          rsmeta.isReadOnly(x) ? ACCESS_READ_ONLY : ACCESS_ANY);
    }
  }

  /**
   * Helper method to add a Value parameter of LP supported search
   * criteria to an SQL statement String.
   * @param sql  StringBuffer to append the value to
   * @param value  The parameter to add
   * @param opID  The search operator applied to the value
   */
  private void addSearchValue(StringBuffer sql,String value,int opID) {

    // null becomes the bare keyword NULL, and an empty value becomes '' without escaping. LIKE
    // kinds get wildcards: OP_LIKE and OP_NOT_LIKE add % after the value, the AFTER kinds before
    // it, the BOTH kinds on each side, so O'Hare with OP_LIKE_BOTH gives '%O''Hare%' under the
    // default escape. With operator code 543585400 the quoted value is also wrapped in
    // parentheses.
    if (value == null) {
      sql.append("NULL");
    } else if (value.length() == 0) {
      sql.append("''");
    } else if (opID == OP_LIKE_AFTER || opID == OP_NOT_LIKE_AFTER ||
               opID == OP_LIKE_BOTH || opID == OP_NOT_LIKE_BOTH ||
               opID == OP_LIKE      || opID == OP_NOT_LIKE) {
      sql.append("'");
      if (opID == OP_LIKE_AFTER || opID == OP_NOT_LIKE_AFTER ||
          opID == OP_LIKE_BOTH || opID == OP_NOT_LIKE_BOTH)
        sql.append('%');
      sql.append(escapeValue(value));
      if (opID == OP_LIKE     || opID == OP_NOT_LIKE ||
          opID == OP_LIKE_BOTH || opID == OP_NOT_LIKE_BOTH)
        sql.append('%');
      sql.append("'");

    } else {
      /* Just surround the value in ' And no formatting */
      if (opID == 543585400) sql.append("(");
      sql.append("'").append(escapeValue(value)).append("'");
      if (opID == 543585400) sql.append(")");
    }
  }

  /**
   * Appends a SQL String denoting return columns of a search to the
   * supplied buffer.
   * @param sql  The StringBuffer to append to.
   */
  private void addReturnFields(LassoCall lasso,StringBuffer sql) {

    IntValue iv = new IntValue();
    lasso.getReturnColumnCount(iv);
    // No requested columns selects *. Otherwise each non-empty name is quoted and comma-joined,
    // and the list ends at the first column the host cannot supply.
    if (iv.intValue() == 0) {
      sql.append("*");
      return;
    }
    int max = iv.intValue();
    LassoValue colVal = new LassoValue();
    for (int counter = 0; counter < max; counter++) {
      if (lasso.getReturnColumn(counter,colVal) != 0) break;
      if (counter > 0) sql.append(",");
      if (colVal.data().length() > 0) {
        sql.append(_QuoteCharacter).append(colVal.data()).append(_RQ);
      }
    }
  }

  /**
   * Appends ORDER BY with the sort columns in the host's order, unquoted and skipping empty names;
   * a column whose type is 1 gets DESC, and the others keep the default ascending order. Stops at
   * the first column the host cannot supply.
   */
  private void addSortOrder(LassoCall lasso,StringBuffer sql) {
    IntValue iv = new IntValue();
    LassoValue colVal = new LassoValue();
    lasso.getSortColumnCount(iv);
    int count = iv.intValue();
    boolean firstTime = true;
    for (int counter = 0; counter < count; counter++) {
      if (lasso.getSortColumn(counter,colVal) != 0) break;
      if (colVal.data() != null && colVal.data().length() > 0) {
        if (firstTime) {
          sql.append(" ORDER BY ");
          firstTime = false;
        }
        else sql.append(",");
        sql.append(colVal.data());
        // Only append the order flag if not the default (ascend.)
        if (colVal.type() == 1) sql.append(" DESC ");
      }
    }
  }

  /**
   * Chooses the SQL comparison for an operator code. A null value under OP_EQ or OP_NOT_EQ gives
   * IS or IS NOT, so together with addSearchValue's NULL the result reads col IS NULL; unknown
   * codes fall back to =.
   */
  private void addOperator(StringBuffer sql, int op, String value) {
    switch (op) {
      case OP_EQ:
        if (value == null) sql.append(" IS ");
        else sql.append(" = ");
        break;
      case OP_NOT_EQ:
        if (value == null) sql.append(" IS NOT ");
        else sql.append(" <> ");
        break;
      case OP_LT:
        sql.append(" < ");
        break;
      case OP_GT:
        sql.append(" > ");
        break;
      case OP_LTE:
        sql.append(" <= ");
        break;
      case OP_GTE:
        sql.append(" >= ");
        break;
      case OP_IN:
        sql.append(" IN ");
        break;
      case OP_NOT_IN:
        sql.append(" NOT IN ");
        break;
      case OP_NOT_LIKE:
      case OP_NOT_LIKE_BOTH:
      case OP_NOT_LIKE_AFTER:
        sql.append(" NOT LIKE ");
        break;
      case OP_LIKE:
      case OP_LIKE_AFTER:
      case OP_LIKE_BOTH:
        sql.append(" LIKE ");
        break;
      default:
        sql.append(" = ");
        break;
    }
  }

  private boolean ISOPBEGIN(String X) { return (X.equalsIgnoreCase("opbegin") || X.equalsIgnoreCase("operatorbegin")); }

  private boolean ISOPEND(String X) { return (X.equalsIgnoreCase("opend") || X.equalsIgnoreCase("operatorend")); }

  /**
   * Builds the WHERE clause from the host's search inputs. A primary-key column with a value
   * short-circuits to a single equality. Otherwise the inputs are wrapped in an implicit group
   * whose joiner follows the host's logical operator, then written in order with groups as
   * parentheses; defaultOp, unless it is LASSO_TYPE_NULL, replaces every term's own operator.
   */
  private void addSearchCriteria(LassoCall lasso,StringBuffer sql,int defaultOp) {

    IntValue iv = new IntValue();
    LassoValue colVal = new LassoValue();

    lasso.getPrimaryKeyColumn(colVal);
    if (colVal.name() != null && colVal.name().length() > 0 &&
        colVal.data() != null && colVal.data().length() > 0) {
      sql.append(" WHERE ").append(_QuoteCharacter).append(colVal.name()).append(_RQ).append(" = '").
          append(escapeValue(colVal.data())).append("'");
      return;
    }
    lasso.getInputColumnCount(iv);
    int rOpArgs = iv.intValue();
    if (rOpArgs == 0) return;

    Vector validValues = new Vector(rOpArgs);

    lasso.getLogicalOp(iv);
    int rOp = iv.intValue();
    LassoValue tmpImpl = new LassoValue();

    tmpImpl.setName("opbegin");
    if (rOp == OP_OR) tmpImpl.setData("or");
    else tmpImpl.setData("and");
    validValues.addElement(tmpImpl);

    int x = 0;

    /* Iterate over the argument list and fill the arrays with only the
     * valid arguments. Empty open and close parens are removed at this point.
     */
    for (;x < rOpArgs; x++) {

      // A failed read of an input returns with nothing appended.
      if (lasso.getInputColumn(x,colVal) != 0) return;
      if (ISOPEND(colVal.name())) {
        /* At this point we know the "end group" arg is not empty so
         * we just need to put something in it's place to make it valid.
         */
        colVal.setData("something");
      }
      // A term is kept when it has a value, or when its operator is OP_EQ or OP_NOT_EQ, so that an
      // empty value can still be compared.
      if (colVal.data() != null && colVal.data().length() > 0 ||
          colVal.type() == OP_NOT_EQ || colVal.type() == OP_EQ) {
        /*
         * If we have an empty group begin argument, then skip placing
         * it in the providedOperation/fieldData array.
         */
        if (x == 0 || !ISOPEND(colVal.name()) || !ISOPBEGIN(((LassoValue)validValues.lastElement()).name())) {
          // A group end directly after a group start removes that start instead of being added,
          // which drops empty groups.
          validValues.addElement(colVal);
        }
        else validValues.setSize(validValues.size()-1);
      }
    }
    rOpArgs = validValues.size();
    // At most one entry means only the implicit group start is left, so no WHERE is written.
    if (rOpArgs <= 1) return;
    int placeHolder = 0;
    /* The following variables used to handle grouping with prePost */
    int[] opStack = new int[rOpArgs];
    // current indexes the innermost open group in opStack and is -1 when none is open; each group
    // records its joiner, OP_AND, OP_OR, or OP_NOT_EQ for a NOT group.
    int current = -1;
    LassoValue workOnThis;
    sql.append(" WHERE ");
    for (placeHolder = 0; placeHolder < rOpArgs; placeHolder++) {
      workOnThis = (LassoValue)validValues.elementAt(placeHolder);
      if (ISOPBEGIN(workOnThis.name())) {
        if (workOnThis.data().equalsIgnoreCase("not")) {
          sql.append("NOT (");
          opStack[++current] = OP_NOT_EQ;
        } else {
          if (workOnThis.data().equalsIgnoreCase("and")) opStack[++current] = OP_AND;
          else if (workOnThis.data().equalsIgnoreCase("or")) opStack[++current] = OP_OR;
          else opStack[++current] = rOp;
          sql.append("(");
        }
      } else {
        if (ISOPEND(workOnThis.name())) {
          sql.append(")");
          current--;
        } else {
          // Terms with operator code 543585400 are written without their column name.
          if (workOnThis.type() != 543585400) sql.append(workOnThis.name());
          if (defaultOp != LASSO_TYPE_NULL) workOnThis.setType(defaultOp);
          addOperator(sql,workOnThis.type(),workOnThis.data());
          addSearchValue(sql,workOnThis.data(),workOnThis.type());
        }
        // After a term or group end a joiner follows, unless the next entry closes a group or the
        // list ends.
        if (placeHolder+1 < rOpArgs && !ISOPEND(((LassoValue)validValues.elementAt(placeHolder+1)).name())) {
          // Skip NOT entries on the operator stack to find the operator joining the next term
          int level = current;
          int next = opStack[level--];
          while (level >= 0 && next == OP_NOT_EQ) {
            next = opStack[level--];
          }
          // Inside a NOT group nested in an OR group the stack holds OP_OR then OP_NOT_EQ, so
          // terms in the NOT group are joined with OR.
          if (next == OP_AND) sql.append(" AND ");
          else sql.append(" OR ");
        }
      }
    }
    // Closes any groups still open, including the implicit one opened first.
    while (current > -1) {
      sql.append(")");
      current--;
    }
  }

  public static String getVersion() {
    return version;
  }

  public static void main(String[] args) {
    System.out.println(version);
  }

  /**
   * Presents a DataSource class that also declares public getPooledConnection methods as a
   * ConnectionPoolDataSource, so it can sit under SharedPoolDataSource. Pooled connections come
   * from those methods through reflection; configuration calls pass straight to the wrapped
   * object.
   */
  class DataSourceAdapter implements ConnectionPoolDataSource, Referenceable {

    private DataSource _ds;
    private Method mGetPooledConnection;
    private Method mGetPooledConnectionNoArgs;

    /**
     * Requires public getReference, getPooledConnection() and getPooledConnection(String,String)
     * on the wrapped class; when one is missing, getMethod throws, the catch leaves a field null
     * and InstantiationException follows.
     */
    public DataSourceAdapter(DataSource ds) throws InstantiationException {
      _ds = ds;
      if (ds == null) throw new InstantiationException("DataSource is null");
      Method mGetReference = null;
      try {
        mGetReference = ds.getClass().getMethod("getReference",null);
        mGetPooledConnectionNoArgs = ds.getClass().getMethod("getPooledConnection",null);
        mGetPooledConnection = ds.getClass().getMethod("getPooledConnection",String.class,String.class);
      }
      catch (NoSuchMethodException nsme) {
      }
      if (mGetPooledConnectionNoArgs == null || mGetPooledConnection == null || mGetReference == null) {
        throw new InstantiationException("Basic DataSources not supported");
      }
      if (!Modifier.isPublic(mGetPooledConnection.getModifiers())) mGetPooledConnection = null;
      if (!Modifier.isPublic(mGetPooledConnectionNoArgs.getModifiers())) mGetPooledConnectionNoArgs = null;
    }

    public int getLoginTimeout() throws SQLException {
      return _ds.getLoginTimeout();
    }

    public PrintWriter getLogWriter() throws SQLException {
      return _ds.getLogWriter();
    }

    /**
     * Delegates the parent-logger lookup to the wrapped DataSource.
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
      return _ds.getParentLogger();
    }

    /**
     * An SQLException raised inside the reflected method is rethrown as is. Any other failure
     * falls back to casting the result of getConnection, which requires the driver's Connection to
     * also implement PooledConnection.
     */
    public PooledConnection getPooledConnection() throws SQLException {
      if (mGetPooledConnectionNoArgs != null) {
        try {
          return (PooledConnection)mGetPooledConnectionNoArgs.invoke(_ds,null);
        }
        catch (IllegalAccessException e) {
        }
        catch (InvocationTargetException ite) {
          Throwable t = ite.getCause();
          if (t == null) t = ite.getTargetException();
          if (t != null && t instanceof SQLException) throw (SQLException)t;
        }
      }
      return (PooledConnection)_ds.getConnection();
    }

    /**
     * Same as the no-argument form, with the login passed both to the reflected method and to the
     * getConnection fallback.
     */
    public PooledConnection getPooledConnection(String user,String password) throws SQLException {
      if (mGetPooledConnection != null) {
        try {
          return (PooledConnection)mGetPooledConnection.invoke(_ds,user,password);
        }
        catch (IllegalAccessException e) {
        }
        catch (InvocationTargetException ite) {
          Throwable t = ite.getCause();
          if (t == null) t = ite.getTargetException();
          if (t != null && t instanceof SQLException) throw (SQLException)t;
        }
      }
      return (PooledConnection)_ds.getConnection(user,password);
    }

    public void setLoginTimeout(int seconds) throws SQLException {
      _ds.setLoginTimeout(seconds);
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
      _ds.setLogWriter(out);
    }

    /**
     * The Host constructor edits the returned Reference and hands it to an object factory.
     */
    public Reference getReference() throws NamingException {
      return ((Referenceable)_ds).getReference();
    }
  }
}
