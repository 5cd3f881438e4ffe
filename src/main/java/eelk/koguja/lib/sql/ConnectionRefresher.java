package eelk.koguja.lib.sql;

import eelk.koguja.lib.Session;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps an idle connection alive: a daemon thread runs a light query on Session.connection()
 * when no access was reported for the interval given by the system property "db.refresh", in
 * milliseconds (default five minutes).
 */
public class ConnectionRefresher implements Runnable {

    /**
     * Logger for this class
     */
    private static final Logger logger = LogManager.getLogger(ConnectionRefresher.class);

    /**
     * Read once per instance. A missing or non-numeric property gives the default; "100" gives 100
     * ms.
     */
    private final long interval = Long.getLong("db.refresh", 5 * 60 * 1000L);
    private final Thread thread = new Thread(this, "ConnectionRefresher");
    private volatile long lastAccess = System.currentTimeMillis();
    private volatile boolean terminated;

    public ConnectionRefresher() {
        // A daemon thread does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reports an access to the connection.
     */
    public void queryExecuted() {
        lastAccess = System.currentTimeMillis();
    }

    /**
     * Ends the thread.
     */
    public void terminate() {
        terminated = true;
        thread.interrupt();
    }

    @Override
    public void run() {
        while (!terminated) {
            // Sleeps only for the time left. Example: with a 300000 ms interval and 120000 ms
            // idle, it sleeps 180000 ms.
            final long idle = System.currentTimeMillis() - lastAccess;
            if (idle >= interval) {
                refresh();
                // refresh resets lastAccess, so the next pass sleeps a full interval.
                continue;
            }
            try {
                Thread.sleep(interval - idle);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void refresh() {
        // Reset first, so a skipped or failed refresh still waits a full interval instead of
        // looping at once.
        queryExecuted();
        final Connection c = Session.connection();
        if (null == c) {
            return;
        }
        try (Statement s = c.createStatement()) {
            s.execute("SELECT 1");
        } catch (SQLException e) {
            // A failure is only logged, and the thread keeps running.
            logger.warn("Connection refresh failed", e);
        }
    }
}
