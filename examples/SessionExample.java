/*
 * Builds the connection from the command line, loads its JDBC driver before any session exists,
 * then opens the session that the static Session calls after it act on. The output shows the user,
 * the search mode, a query result and the donation methods.
 */
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.model.DomDonationMethod;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Opens a session, runs one query, rolls back, lists the donation methods and closes.
 * Arguments: host port database user password
 */
public class SessionExample {
    public static void main(String[] args) throws Exception {
        final DomConnection conn = new DomConnection();
        conn.setDriver("org.postgresql.Driver");
        Session.loadDriver(conn);

        // The arguments are passed as user, password, host, port and database, so the command-line
        // order is rearranged here; the last argument "no" turns SSL off.
        final Session session = Session.createSession(conn, args[3], args[4], args[0], args[1], args[2], "no");
        System.out.println("User: " + session.getUsername());
        System.out.println("Search mode: " + session.getMode());

        final PreparedStatement ps = Session.prepareStatement("SELECT ? || ' ' || current_database()");
        ps.setString(1, "Connected to");
        final ResultSet rs = ps.executeQuery();
        rs.next();
        System.out.println("Query: " + rs.getString(1));
        rs.close();
        ps.close();

        // Without the import.autocommit property, the session's connection does not autocommit, so
        // this rollback ends the transaction that the SELECT opened.
        Session.rollback();
        System.out.println("Donation methods: " + DomDonationMethod.listAll());
        Session.closeCurrent();
    }
}
