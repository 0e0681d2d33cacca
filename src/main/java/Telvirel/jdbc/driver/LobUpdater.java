package Telvirel.jdbc.driver;

import java.sql.SQLException;

/**
 * A LOB whose data go to the server's locator once the statement that made the locator has run.
 */
interface LobUpdater
{
    /**
     * Runs after the statement has run, and writes the data that was kept while no locator
     * existed.
     */
    void doExecute() throws SQLException;
}
