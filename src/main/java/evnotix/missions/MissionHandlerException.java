/*
 * Unchecked exception type that adds no fields, message or constructors.
 */
package evnotix.missions;

public class MissionHandlerException extends RuntimeException {}
