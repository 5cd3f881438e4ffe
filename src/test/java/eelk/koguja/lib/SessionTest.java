/*
 * Tests the static Session API against a live local PostgreSQL database. Session state is global,
 * so each test sets any system property before opening a session. tearDown closes the current
 * session and clears the three properties, so no connection, refresher or setting carries over
 * into the next test.
 */
package eelk.koguja.lib;

import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.sql.LoggedConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs against the local PostgreSQL role and database that .ci/run creates (see README).
 */
class SessionTest {
    private static final String USER = "koguja";
    private static final String PASSWORD = "koguja";

    /**
     * Leaves the driver, the database user and SSL unset, so tests that need them set them on the
     * returned object.
     */
    private static DomConnection local() {
        final DomConnection conn = new DomConnection();
        conn.setHost("localhost");
        conn.setPort("5432");
        conn.setDatabaseName("koguja");
        return conn;
    }

    private static Session open() throws SQLException {
        // The three-argument form takes the user and password separately from the connection
        // settings.
        return Session.createSession(local(), USER, PASSWORD);
    }

    private static Object queryOne(PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            // Asserting on next() makes an empty result fail as a test failure rather than as an
            // error from getObject.
            assertTrue(rs.next());
            return rs.getObject(1);
        }
    }

    @AfterEach
    void tearDown() throws SQLException {
        // This also runs after tests that opened no session, which relies on closeCurrent
        // accepting that case.
        Session.closeCurrent();
        System.clearProperty("import.autocommit");
        System.clearProperty("db.log");
        System.clearProperty("db.refresh");
    }

    @Test
    void openRecordsUserStartsInPersonModeWithoutAutocommit() throws SQLException {
        final Session s = open();
        assertSame(s, Session.current());
        assertEquals(USER, s.getUsername());
        assertEquals(Session.SearchMode.PERSON, s.getMode());
        assertFalse(Session.connection().getAutoCommit());
    }

    @Test
    void autocommitOnlyWithProperty() throws SQLException {
        System.setProperty("import.autocommit", "true");
        open();
        assertTrue(Session.connection().getAutoCommit());
    }

    @Test
    void failedConnectKeepsPreviousSessionAndReconnectClosesIt() throws SQLException {
        final Session s = open();
        // The failed attempt must leave the earlier session current, so a bad password cannot drop
        // a working session.
        assertThrows(SQLException.class, () -> Session.createSession(local(), USER, "wrong"));
        assertSame(s, Session.current());
        final Connection previous = Session.connection();
        open();
        assertTrue(previous.isClosed());
    }

    @Test
    void sevenArgumentFormKeepsValuesForEmptyArgumentsAndNoTurnsSslOff() throws SQLException {
        final DomConnection conn = local();
        conn.setDatabaseUser(USER);
        conn.setHasSsl(true);
        // ssl=true asks for a verified SSL connection, which the local server does not give
        assertThrows(SQLException.class, () -> Session.createSession(conn, "", PASSWORD, "", "", "", ""));
        // Null arguments also keep the user, host, port and database, while "no" turns SSL off, so
        // the connection succeeds and the user comes from setDatabaseUser.
        assertEquals(USER, Session.createSession(conn, null, PASSWORD, null, null, null, "no").getUsername());
    }

    @Test
    void loadDriverNamedByConnection() {
        final DomConnection conn = new DomConnection();
        // A missing driver name gives false instead of an exception, and so does an unknown class.
        assertFalse(Session.loadDriver(conn));
        conn.setDriver("no.such.Driver");
        assertFalse(Session.loadDriver(conn));
        conn.setDriver("org.postgresql.Driver");
        assertTrue(Session.loadDriver(conn));
    }

    @Test
    void dbLogWrapsConnectionInLoggedConnection() throws SQLException {
        System.setProperty("db.log", "true");
        open();
        assertInstanceOf(LoggedConnection.class, Session.connection());
        final PreparedStatement ps = Session.prepareStatement("SELECT ?::int + 1");
        ps.setInt(1, 41);
        // The parameter 41 plus 1 gives an int column, which getObject returns as an Integer equal
        // to the boxed 42.
        assertEquals(42, queryOne(ps));
    }

    @Test
    void refresherQueriesIdleConnectionAndEndsOnClose() throws Exception {
        System.setProperty("db.refresh", "100");
        open();
        final Object pid = queryOne(Session.prepareStatement("SELECT pg_backend_pid()"));
        // With a 100 ms refresh interval, 500 ms of idleness leaves room for several refresh
        // cycles.
        Thread.sleep(500);
        // pg_stat_activity shows the last query of the first connection's backend, and it should
        // be the refresher's "SELECT 1".
        try (Connection other = DriverManager.getConnection("jdbc:postgresql://localhost:5432/koguja", USER, PASSWORD);
             PreparedStatement ps = other.prepareStatement("SELECT query FROM pg_stat_activity WHERE pid = ?")) {
            ps.setObject(1, pid);
            assertEquals("SELECT 1", queryOne(ps));
        }

        final List<Thread> refreshers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> "ConnectionRefresher".equals(t.getName())).toList();
        assertFalse(refreshers.isEmpty());
        Session.closeCurrent();
        for (Thread t : refreshers) {
            // terminate interrupts the sleeping thread, so each refresher should end well within
            // the two-second join.
            t.join(2000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    void prepareStatementAndCallRunOnCurrentSession() throws SQLException {
        open();
        final PreparedStatement ps = Session.prepareStatement("SELECT ?::int * 2");
        assertSame(ps, Session.getLastStatement());
        ps.setInt(1, 21);
        assertEquals(42, queryOne(ps));

        // JDBC escape syntax for a function call, with the result bound to the first parameter.
        final CallableStatement cs = Session.prepareCall("{? = call upper(?)}");
        assertSame(cs, Session.getLastStatement());
        cs.registerOutParameter(1, Types.VARCHAR);
        cs.setString(2, "abc");
        cs.execute();
        assertEquals("ABC", cs.getString(1));
    }

    @Test
    void rollbackUndoesUncommittedInsertAndReportsFailures() throws SQLException {
        // Called before any session is opened, so a rollback without a session must pass quietly.
        Session.rollback();
        open();
        try (Statement s = Session.connection().createStatement()) {
            s.execute("CREATE TEMPORARY TABLE t (n int)");
        }
        // The table is committed first, so the later rollback undoes only the insert and leaves
        // the table in place.
        Session.connection().commit();
        final PreparedStatement insert = Session.prepareStatement("INSERT INTO t VALUES (?)");
        insert.setInt(1, 1);
        insert.executeUpdate();
        Session.rollback();
        // count(*) is bigint in PostgreSQL, hence the Long 0.
        assertEquals(0L, queryOne(Session.prepareStatement("SELECT count(*) FROM t")));

        Session.connection().close();
        // With the connection closed underneath it, the rollback fails inside, and the failure is
        // handled there rather than thrown.
        assertDoesNotThrow(Session::rollback);
    }

    @Test
    void closeCurrentClearsSessionState() throws SQLException {
        open();
        final DomCongregation congregation = new DomCongregation();
        Session.current().setCongregation(congregation);
        assertSame(congregation, Session.congregation());
        final Connection c = Session.connection();

        Session.closeCurrent();
        assertNull(Session.current());
        assertNull(Session.connection());
        assertNull(Session.congregation());
        assertTrue(c.isClosed());
        // A second close, with no session left, is expected to do nothing.
        assertDoesNotThrow(Session::closeCurrent);
    }
}
