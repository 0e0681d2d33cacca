package Telvirel.jdbc.driver;

/**
 * Marks the value classes that read and write their own payload on the channel.
 */
interface ABSerialize
{
}
