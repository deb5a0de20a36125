package evnotix.challenges;

/**
 * The Class ChallengeHandler$ParseException.
 */
public class ChallengeHandler$ParseException extends RuntimeException {
}
