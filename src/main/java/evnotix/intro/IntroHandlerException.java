/*
 * Unchecked exception type that adds no fields, message or constructors.
 */
package evnotix.intro;

public class IntroHandlerException extends RuntimeException {}
