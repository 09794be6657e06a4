/*
 * A record of one experiment as the analytics server returns it: the experiment id and the group's
 * name and id. No value can change after construction.
 */
package com.zenvovio.analytics;

class Experiment {
	private int experiment_id;
	private String group_name;
	private int group_id;

	Experiment(int experiment_id, String group_name, int group_id){
		this.experiment_id = experiment_id;
		this.group_name = group_name;
		this.group_id = group_id;
	}

	public int getExperiment_id() {
		return experiment_id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public int getGroup_id() {
		return group_id;
	}
}
