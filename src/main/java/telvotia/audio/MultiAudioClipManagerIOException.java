/*
 * Unchecked exception type that declares no fields, messages or constructors.
 */
package telvotia.audio;

public class MultiAudioClipManagerIOException extends RuntimeException {

}
