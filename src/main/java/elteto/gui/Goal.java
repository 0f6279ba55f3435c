package elteto.gui;

/**
 * A goal of one device with its last reported status, and whether it is checked in the goal table.
 */
public class Goal {

	private Device model;
	private String goal;
	private boolean status;
	private boolean checked = false;

	public Goal(Device model, String goal, boolean status) {
		this.model = model;
		this.goal = goal;
		this.status = status;
	}

	public String getGoal() {
		return goal;
	}

	public Device getModel() {
		return model;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
