package evnotix.barracks;

/**
 * The Class BarracksHandler$Exception.
 */
public class BarracksHandler$Exception extends RuntimeException {
}
