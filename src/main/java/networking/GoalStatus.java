package networking;

/**
 * One goal's text and its status, as a device reports it.
 */
public class GoalStatus {
	private String goal;
	private boolean status;

	public GoalStatus(String goal, boolean status) {
		this.goal = goal;
		this.status = status;
	}

	public String getGoal() {
		return goal;
	}

	public boolean isStatus() {
		return status;
	}
}
