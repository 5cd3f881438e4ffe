/*
 * Wraps a connection through DBCP's DelegatingConnection and overrides four calls. Each one logs
 * its SQL or its action name at info level and then hands the call to the wrapped connection.
 * Calls that are not overridden reach the wrapped connection without a log line.
 */
package eelk.koguja.lib.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connection that hands every call to the wrapped one and logs the SQL it prepares and each
 * commit and rollback.
 */
public class LoggedConnection extends DelegatingConnection<Connection> {

    /**
     * Logger for this class
     */
    private static final Logger logger = LogManager.getLogger(LoggedConnection.class);

    public LoggedConnection(Connection connection) {
        super(connection);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // The log line comes before delegation, so SQL that fails to prepare still shows in the
        // log.
        logger.info("prepareStatement: " + sql);
        return super.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        logger.info("prepareCall: " + sql);
        return super.prepareCall(sql);
    }

    @Override
    public void commit() throws SQLException {
        // The log line is written before the commit runs, so a commit that throws still leaves a
        // trace.
        logger.info("commit");
        super.commit();
    }

    @Override
    public void rollback() throws SQLException {
        logger.info("rollback");
        super.rollback();
    }
}
