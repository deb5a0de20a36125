package evnotix.challenges;

/**
 * The Class ChallengeHandlerFailure.
 */
public class ChallengeHandlerFailure extends RuntimeException {
}
