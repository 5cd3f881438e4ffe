package eelk.koguja.lib.model;

/**
 * Settings of a database connection; toString() gives its JDBC URL.
 */
public class DomConnection {
    private String driver;
    private String databaseUser;
    private String host;
    private String port;
    private String databaseName;
    private boolean hasSsl;

    /**
     * @return JDBC driver class name
     */
    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getDatabaseUser() {
        return databaseUser;
    }

    public void setDatabaseUser(String databaseUser) {
        this.databaseUser = databaseUser;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public void setHasSsl(boolean hasSsl) {
        this.hasSsl = hasSsl;
    }

    /**
     * The user name goes in the URL, as the session hands only the password in the properties.
     *
     * @return JDBC URL of this connection
     */
    @Override
    public String toString() {
        final String url = "jdbc:postgresql://" + host + ":" + port + "/" + databaseName + "?user=" + databaseUser;
        // The "?" before user already starts the parameters, so ssl joins with "&".
        if (hasSsl) {
            return url + "&ssl=true";
        }

        return url;
    }
}
