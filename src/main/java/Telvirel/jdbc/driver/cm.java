package Telvirel.jdbc.driver;

/**
 * Constants shared by the connection and the bind columns.
 */
interface cm
{
    /** The hex digits BindMeta.byteToHex writes, upper case. */
    char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7',
                   '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
}
