/*
 * Holds every goal of every device in one list, matching devices by identity. It rebuilds or
 * updates a device's goals from GoalStatus lists.
 */
package elteto.gui;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

import networking.GoalStatus;

public class GoalData {
	/**
	 * A CopyOnWriteArrayList lets the loops below remove goals while iterating, since each
	 * iterator reads a snapshot.
	 */
	CopyOnWriteArrayList<Goal> goals;

	public GoalData() {
		goals = new CopyOnWriteArrayList<Goal>();
	}

	public void addGoal(Goal goal){
		goals.add(goal);
	}

	public void addGoal(Device model, String goal, Boolean status){
		goals.add(new Goal(model, goal, status));
	}

	/**
	 * Only the first goal with this text on this device is removed; duplicates remain.
	 */
	public void removeGoal(String goalString, Device model) {
		for(Goal goal:goals){
			if(goal.getGoal().equals(goalString)&&goal.getModel() == model){
				goals.remove(goal);
				return;
			}
		}
	}

	public Goal getGoal(int index) {
		return goals.get(index);
	}

	public int size() {
		return goals.size();
	}

	public void removeGoals(Device info){
		for(Goal goal:goals){
			if(goal.getModel() == info){
				goals.remove(goal);
			}
		}
	}

	public void addGoals(Device info, LinkedList<GoalStatus> data) {
		for(GoalStatus goal:data){
			goals.add(new Goal(info, goal.getGoal(), goal.isStatus()));	
		}
	}

	public void removeGoal(Goal goal) {
		goals.remove(goal);
	}

	public LinkedList<Goal> getGoals(Device device) {
		LinkedList<Goal> deviceGoals = new LinkedList<>();
		for(Goal goal:goals){
			if(goal.getModel() == device){
				deviceGoals.add(goal);
			}
		}
		return deviceGoals;
	}

	/**
	 * With updated false, statuses are matched to the device's goals by text. Goals without a
	 * match keep their status, and statuses for unknown goals are ignored.
	 */
	public void updateStatus(LinkedList<GoalStatus> status, Device device, boolean updated) {
		if(!updated){
			LinkedList<Goal> deviceGoals = getGoals(device);
			for(Goal goal:deviceGoals){
				for(GoalStatus s:status){
					if(s.getGoal().equals(goal.getGoal())){
						goal.setStatus(s.isStatus());
					}
				}
			}
		}else{
			//Replace all goals of the device with the given ones.
			removeGoals(device);
			addGoals(device, status);
		}


	}

	/**
	 * Returns the live list, not a copy.
	 */
	public CopyOnWriteArrayList<Goal> getGoals() {
		return goals;
	}
}
