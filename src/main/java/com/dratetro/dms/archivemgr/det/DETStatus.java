/*
 * Holds a mutable pair of integers, a percentage and a state, with getters, setters and a toString
 * rendering them as "state=...,percentage=...".
 */
package com.dratetro.dms.archivemgr.det;

public class DETStatus {
	
	private int percentage;
	private int state;
	
	public DETStatus(int percentage, int state) {
		this.percentage = percentage;
		this.state = state;
	}
	
	public int getState() {
		return state;
	}
	
	public int getPercentage() {
		return percentage;
	}
	
	public String toString() {
		return "state="+state+",percentage="+percentage;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
}
