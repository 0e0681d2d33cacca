package Telvirel.jdbc.driver;

/**
 * Marks the classes that take part in XA.
 */
interface ABXAConsts
{
}
