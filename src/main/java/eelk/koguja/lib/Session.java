package eelk.koguja.lib;

import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.sql.ConnectionRefresher;
import eelk.koguja.lib.sql.LoggedConnection;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.iExceptionHandler;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Pre-created usable database session.</p>
 */
public class Session {

    /**
     * Logger for this class
     */
    private static final Logger logger = LogManager.getLogger(Session.class);

    /**
     * Only one session exists per JVM at a time; every static helper reads this field, and
     * createSession closes the previous one before replacing it.
     */
    private static Session current;
    /**
     * Holds whichever statement prepareStatement or prepareCall produced most recently, shared
     * across all callers and threads.
     */
    private static Statement lastStatement;

    /**
     * Return the congregation of the current session.
     *
     * @return congregation when found, null otherwise
     */
    public static DomCongregation congregation() {
        // Returns null when no session has been created or closeCurrent has already run.
        Session c = current();
        if (null == c) {
            return null;
        }

        return c.getCongregation();
    }

    private Connection connection;
    private String username;
    private DomCongregation congregation;
    private final ConnectionRefresher connectionRefresher;
    private SearchMode mode;
    private List<DomCongregation> congs;

    private Session() {
        connectionRefresher = new ConnectionRefresher();
    }

    /**
     * <p>Tries to create a database connection with given URL and driver and
     * login credentials, creating a new current() session if successful.</p>
     * <p>When current() != null, a new session
     * is created and the previous one closed</p>
     *
     * @param conn conn
     * @param prop prop
     * @return session if connect was successful
     * @throws java.sql.SQLException if connection fails
     */
    public static Session createSession(DomConnection conn, Properties prop) throws SQLException {
        final String url = conn.toString();
        logger.info("Trying to open connection to [" + url + "]");
        // Fails with SQLException before current is touched, so a failed connect leaves any
        // previous session in place.
        final Connection con = DriverManager.getConnection(url, prop);
        logger.info("Connection succeeded");

        closeCurrent();
        // The new session becomes current before autocommit, metadata and the encoding query run;
        // if any of those throw, current already points at the half-set-up session.
        current = new Session();
        current.username = conn.getDatabaseUser();

        // The "db.log" system property enables wrapping only when its value is "true", ignoring
        // case; unset or anything else keeps the raw connection.
        final boolean logActivity = Boolean.valueOf(System.getProperty("db.log"));
        if (logActivity) {
            current.connection = new LoggedConnection(con);
        } else {
            current.connection = con;
        }

        final String autoCommit = System.getProperty("import.autocommit");
        // Autocommit is on only when "import.autocommit" is exactly "true" (case-sensitive);
        // otherwise callers must commit or call rollback themselves.
        current.connection.setAutoCommit(autoCommit != null && autoCommit.equals("true"));

        final DatabaseMetaData dm = current.connection.getMetaData();
        logger.info("Driver name: " + dm.getDriverName());
        logger.info("Driver version: " + dm.getDriverVersion());
        logger.info("Product name: " + dm.getDatabaseProductName());
        logger.info("Product version: " + dm.getDatabaseProductVersion());

        final Statement s = current.connection.createStatement();
        // This query syntax is PostgreSQL-specific, so another database product makes session
        // creation fail here.
        final ResultSet rs = s.executeQuery("SHOW client_encoding");
        if (rs.next()) {
            logger.debug("Client encoding is " + rs.getObject(1));
        }
        rs.close();
        s.close();

        // Every new session starts in PERSON search mode.
        current.setMode(SearchMode.PERSON);

        return current;
    }


    /**
     * <p>Tries to create a database connection with given URL and driver and
     * login credentials, creating a new current() session if successful.</p>
     * <p>When current() != null, a new session
     * is created and the previous one closed</p>
     *
     * @param conn conn
     * @param username username
     * @param password password
     * @return session if connect was successful
     * @throws SQLException if jdbc error occurs
     */
    public static Session createSession(DomConnection conn, String username, String password) throws SQLException {
        final Properties p = new Properties();
        // A null or empty username keeps the user already stored on conn instead of overwriting
        // it.
        if (username != null && !"".equals(username)) {
            conn.setDatabaseUser(username);
        }
        // Properties is a Hashtable, so a null password throws NullPointerException here.
        p.put("password", password);
        return createSession(conn, p);
    }

    /**
     * <p>Tries to create a database connection with given URL and driver and
     * login credentials, creating a new current() session if successful.</p>
     * <p>When current() != null, a new session
     * is created and the previous one closed</p>
     *
     * @param conn conn
     * @param username username
     * @param password password
     * @return session if the connection was successful
     * @throws SQLException if connection fails
     */
    public static Session createSession(DomConnection conn, String username, String password, String host, String port, String db, String ssl) throws SQLException {
        final Properties p = new Properties();
        if (username != null && !"".equals(username)) {
            conn.setDatabaseUser(username);
        }
        p.put("password", password);
        // Each null or empty argument leaves the matching value already on conn unchanged.
        if (host != null && !"".equals(host)) {
            conn.setHost(host);
        }
        if (port != null && !"".equals(port)) {
            conn.setPort(port);
        }
        if (db != null && !"".equals(db)) {
            conn.setDatabaseName(db);
        }
        if (ssl != null && !"".equals(ssl)) {
            // Only "no" and "false" turn SSL off; any other non-empty value, such as "0" or "off",
            // turns it on.
            if ("no".equals(ssl) || "false".equals(ssl)) {
                conn.setHasSsl(false);
            } else {
                conn.setHasSsl(true);
            }
        }
        return createSession(conn, p);
    }

    /**
     * Closes the current instance and sets it to null.
     *
     * @throws java.sql.SQLException if db error occurs
     */
    public static void closeCurrent() throws SQLException {
        Session s = current();
        if (null == s) {
            return;    // already closed
        }

        s.close();
        // Cleared only after close succeeds; if close throws, current still refers to the session.
        current = null;
    }

    /**
     * @return current session
     */
    public static Session current() {
        return current;
    }

    /**
     * <p>This method does not create a new session, it is a mere shortcut for
     * Session.current().getConnection() with the following changes in behaviour:</p>
     * <ul>
     *   <li>in case session is null, returns null</li>
     * </ul>
     *
     * @return connection
     */
    public static Connection connection() {
        Session s = current();
        if (null == s) {
            return null;
        }

        return s.getConnection();
    }

    /**
     * Rolls back the current connection, if there is one.
     */
    public static void rollback() {
        final Connection c = connection();
        if (null == c) {
            return;
        }

        try {
            c.rollback();
        } catch (SQLException e) {
            // Failures are reported through the handler and not rethrown, so callers cannot tell
            // whether the rollback happened.
            iExceptionHandler.handleException(e, logger, null, Resources.getErrString("Rollback"));
        }
    }


    public static PreparedStatement prepareStatement(String sql) throws SQLException {
        logger.debug("prepareStatement: " + sql);

        // Throws NullPointerException when there is no current session, because connection() then
        // returns null.
        lastStatement = connection().prepareStatement(sql);
        return (PreparedStatement) lastStatement;
    }

    public static CallableStatement prepareCall(String sql) throws SQLException {
        logger.debug("prepareCall: " + sql);

        lastStatement = connection().prepareCall(sql);
        return (CallableStatement) lastStatement;
    }

    public static Statement getLastStatement() {
        return lastStatement;
    }


    /**
     * Loads the JDBC driver class named by the given connection
     *
     * @param conn conn
     * @return true if success, false otherwise
     */
    public static boolean loadDriver(DomConnection conn) {
        String driver = conn.getDriver();
        if (null == driver) {
            // An empty name makes Class.forName throw ClassNotFoundException, so a missing driver
            // ends up reported through the handler and returns false.
            driver = "";
        }
        try {
            logger.info("Register db driver: " + driver);
            Class.forName(driver);
            return true;
        } catch (ClassNotFoundException e) {
            iExceptionHandler.handleException(e, logger, null, Resources.getErrString("JDBC.Load"), driver);
            return false;
        }
    }

    public Connection getConnection() {
        // Every connection access is reported to the refresher, including the one made by close
        // itself.
        connectionRefresher.queryExecuted();
        return connection;
    }

    public void close() throws SQLException {
        final Connection c = getConnection();
        if (c == null) {
            return;
        }

        // The refresher is stopped before the connection closes, so it no longer acts on it while
        // close runs.
        connectionRefresher.terminate();

        logger.info("Closing database session");
        c.close();
    }

    public String getUsername() {
        return username;
    }

    public DomCongregation getCongregation() {
        return congregation;
    }

    public void setCongregation(DomCongregation congregation) {
        this.congregation = congregation;
    }

    public SearchMode getMode() {
        return mode;
    }

    public void setMode(SearchMode mode) {
        // Setting the mode it already has is a no-op; a null argument throws NullPointerException
        // unless the current mode is still null.
        if (null != getMode() && getMode().getMode() == mode.getMode()) {
            return;
        }

        this.mode = mode;
    }

    public List<DomCongregation> getCongs() {
        return congs;
    }

    public void setCongs(List<DomCongregation> congs) {
        this.congs = congs;
    }

    public enum SearchMode {
        /**
         * The numeric codes are matched in setMode; keep them distinct.
         */
        BAPTISM(0, "baptism"),
        CONFIRMATION(1, "confirmation"),
        DONATION(2, "donation"),
        FUNERAL(3, "funeral"),
        PERSON(4, "person"),
        WEDDING(5, "wedding");

        private final int mode;
        private final String name;

        SearchMode(int mode, String name) {
            this.mode = mode;
            this.name = name;
        }

        public int getMode() {
            return mode;
        }

        public String getName() {
            return name;
        }
    }
}
