/*
 * Plain value holder: the constructor copies each argument into its final field, and nothing
 * changes afterwards.
 */
package unnamed;

/**
 * Immutable achievement as sent in ACHIEVEMENT_INFO. achievedDate is yyyyMMdd, or -1 when the
 * message carries no gather date.
 */
public class Achievement {
	public final int id;
	public final String name;
	public final String description;
	public final String reward;
	public final long progress;
	public final long goal;
	/**
	 * Stored as passed in, not derived from progress and goal.
	 */
	public final boolean achieved;
	public final int category;
	public final int series;
	public final int rank;
	public final String image;
	public final int achievedDate;

	/**
	 * Takes the arguments in field order and does no checks, so null strings and a progress above
	 * goal are kept as given.
	 */
	public Achievement(int id, String name, String description, String reward,
			long progress, long goal, boolean achieved, int category, int series,
			int rank, String image, int achievedDate) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.reward = reward;
		this.progress = progress;
		this.goal = goal;
		this.achieved = achieved;
		this.category = category;
		this.series = series;
		this.rank = rank;
		this.image = image;
		this.achievedDate = achievedDate;
	}
}
