package evnotix.challenges;

/**
 * The Class CreateChallengeWindowFailure.
 */
public class CreateChallengeWindowFailure extends RuntimeException {
}
