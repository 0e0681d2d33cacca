package Telvirel.jdbc.driver;

/**
 * Marks the classes that work with the driver's type codes (BindMeta.getType shows them).
 */
interface ABTypes
{
}
