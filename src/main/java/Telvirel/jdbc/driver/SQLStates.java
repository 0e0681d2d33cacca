package Telvirel.jdbc.driver;

/**
 * Texts and SQLSTATEs of the driver's error and warning codes, indexed by the code given to
 * ex.exception, ex.test and ex.warning. Codes up to 14 are errors (ex.warning throws them).
 * Codes 23 to 29 are the communication failures: ABFailOver.isNeedToFailOver compares a
 * SQLState with status[23..29] by identity, so no other code may use one of their strings.
 */
interface SQLStates
{
    /** Default text of each code. */
    String[] msg =
    {
        /*   0 */ "The server reported an error",
        /*   1 */ "The statement is closed",
        /*   2 */ "The connection is closed",
        /*   3 */ "executeQuery was given a statement that returns no result set",
        /*   4 */ "executeUpdate was given a statement that returns a result set",
        /*   5 */ "A statement in the batch returned a result set",
        /*   6 */ "No value was set for a parameter",
        /*   7 */ "This savepoint has a name, so it has no id",
        /*   8 */ "This savepoint has no name (it was made without one)",
        /*   9 */ null,
        /*  10 */ "A connection property has an invalid value",
        /* 11-18 */ null, null, null, null, null, null, null, null,
        /*  19 */ "The value cannot be converted to the requested type",
        /*  20 */ null,
        /*  21 */ "The column or parameter index is out of range",
        /*  22 */ null,
        /*  23 */ "Cannot connect to the server (connection refused or server unreachable)",
        /*  24 */ "The connection to the server was lost",
        /*  25 */ "The server did not answer in time (timed out)",
        /*  26 */ "Not connected to the server",
        /*  27 */ "Unknown host: the server name cannot be resolved",
        /*  28 */ "Unexpected reply from the server (protocol error)",
        /*  29 */ "Failed to send the request to the server",
        /*  30 */ "The result set is read-only: this operation is not supported",
        /* 31-32 */ null, null,
        /*  33 */ "The server sent a value whose type does not match the column",
        /*  34 */ null,
        /*  35 */ "The value is out of the range of a Java int",
        /*  36 */ null,
        /*  37 */ "The value does not fit the requested type",
        /* 38-41 */ null, null, null, null,
        /*  42 */ "The character value is not a valid number",
        /* 43-52 */ null, null, null, null, null, null, null, null, null, null,
        /* 53-62 */ null, null, null, null, null, null, null, null, null, null,
        /* 63-72 */ null, null, null, null, null, null, null, null, null, null,
        /* 73-82 */ null, null, null, null, null, null, null, null, null, null,
        /*  83 */ null,
        /*  84 */ "The value is outside the allowed range",
        /* 85-88 */ null, null, null, null,
        /*  89 */ "The parameter's type differs from the type of the rows already in the batch",
        /* 90-96 */ null, null, null, null, null, null, null,
        /*  97 */ "A parameter has no value and is not registered as an OUT parameter",
        /* 98-99 */ null, null,
        /* 100 */ "The row number is out of range",
        /* 101-102 */ null, null,
        /* 103 */ "This feature is not supported",
        /* 104-106 */ null, null, null,
        /* 107 */ "This option or value is not supported",
        /* 108-117 */ null, null, null, null, null, null, null, null, null, null,
        /* 118-122 */ null, null, null, null, null,
        /* 123 */ "Fail-over completed: the connection moved to another server",
        /* 124 */ "Too many rows in the batch",
        /* 125 */ "The server sent a message"
    };

    /** SQLSTATE of each code. */
    String[] status =
    {
        /*   0 */ "HY000",
        /*   1 */ "HY010",
        /*   2 */ "HY010",
        /*   3 */ "HY000",
        /*   4 */ "HY000",
        /*   5 */ "HY000",
        /*   6 */ "07002",
        /*   7 */ "3B001",
        /*   8 */ "3B001",
        /*   9 */ null,
        /*  10 */ "HY024",
        /* 11-18 */ null, null, null, null, null, null, null, null,
        /*  19 */ "07006",
        /*  20 */ null,
        /*  21 */ "07009",
        /*  22 */ null,
        /*  23 */ "08001",
        /*  24 */ "08006",
        /*  25 */ "08S01",
        /*  26 */ "08003",
        /*  27 */ "08001",
        /*  28 */ "08000",
        /*  29 */ "08006",
        /*  30 */ "0A000",
        /* 31-32 */ null, null,
        /*  33 */ "HY000",
        /*  34 */ null,
        /*  35 */ "22003",
        /*  36 */ null,
        /*  37 */ "22003",
        /* 38-41 */ null, null, null, null,
        /*  42 */ "22018",
        /* 43-52 */ null, null, null, null, null, null, null, null, null, null,
        /* 53-62 */ null, null, null, null, null, null, null, null, null, null,
        /* 63-72 */ null, null, null, null, null, null, null, null, null, null,
        /* 73-82 */ null, null, null, null, null, null, null, null, null, null,
        /*  83 */ null,
        /*  84 */ "HY024",
        /* 85-88 */ null, null, null, null,
        /*  89 */ "HY000",
        /* 90-96 */ null, null, null, null, null, null, null,
        /*  97 */ "07002",
        /* 98-99 */ null, null,
        /* 100 */ "HY107",
        /* 101-102 */ null, null,
        /* 103 */ "0A000",
        /* 104-106 */ null, null, null,
        /* 107 */ "HYC00",
        /* 108-117 */ null, null, null, null, null, null, null, null, null, null,
        /* 118-122 */ null, null, null, null, null,
        /* 123 */ "08007",
        /* 124 */ "54000",
        /* 125 */ "01000"
    };

    /** Texts given in place of the default one for some uses of a code. */
    String[] mFixmsg =
    {
        /*   0 */ "Only the holdability HOLD_CURSORS_OVER_COMMIT is supported",
        /* 1-3 */ null, null, null,
        /*   4 */ "Read-only connections are not supported",
        /*   5 */ null,
        /*   6 */ "The XA connection could not be opened on the server",
        /* 7-14 */ null, null, null, null, null, null, null, null,
        /*  15 */ "A parameter's type cannot change while the batch holds earlier rows",
        /* 16-21 */ null, null, null, null, null, null,
        /*  22 */ "No column or parameter is named '",
        /*  23 */ "'",
        /* 24-29 */ null, null, null, null, null, null,
        /*  30 */ "This data type is not supported",
        /* 31-40 */ null, null, null, null, null, null, null, null, null, null,
        /* 41-45 */ null, null, null, null, null,
        /*  46 */ "wasNull: no row is current, or no value of this row has been read yet"
    };

    /** The two halves around a property name: [3] + name + [4] + default value. */
    String[] mWarmsg =
    {
        /* 0-2 */ null, null, null,
        /*   3 */ "The property ",
        /*   4 */ " does not hold a valid number; its default is "
    };
}
