package unnamed;

/**
 * Immutable account statistics from OPEN_CONFIG_WINDOW: startDate is the registration date as
 * yyyyMMdd, playTime is in milliseconds and battleCount the number of games played.
 */
public class TutorialState {
	public final long startDate;
	public final long playTime;
	public final long battleCount;

	public TutorialState(long startDate, long playTime, long battleCount) {
		this.startDate = startDate;
		this.playTime = playTime;
		this.battleCount = battleCount;
	}
}
