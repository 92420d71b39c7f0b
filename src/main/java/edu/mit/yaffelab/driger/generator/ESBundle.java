/*
 * Holds two maps, randomES and randomNES, each mapping an Integer key to a list of doubles; it is
 * a mutable holder whose fields stay null after the no-argument constructor until they are set.
 */
package edu.mit.yaffelab.driger.generator;

import java.util.List;
import java.util.Map;

public class ESBundle {

	private Map<Integer, List<Double>> randomES;
	private Map<Integer, List<Double>> randomNES;
	
	public ESBundle() {}
	
	public ESBundle(Map<Integer, List<Double>> randomES, Map<Integer, List<Double>> randomNES) {
		this.randomES = randomES;
		this.randomNES = randomNES;
	}

	public Map<Integer, List<Double>> getRandomES() {
		return randomES;
	}

	public void setRandomES(Map<Integer, List<Double>> randomES) {
		this.randomES = randomES;
	}

	public Map<Integer, List<Double>> getRandomNES() {
		return randomNES;
	}

	public void setRandomNES(Map<Integer, List<Double>> randomNES) {
		this.randomNES = randomNES;
	}
	
	
	
}
