/*
 * Pairs a set name with a single double score in a mutable bean; the no-argument constructor
 * leaves the name null and the score 0.0, and toString shows both.
 */
package edu.mit.yaffelab.driger.generator;

public class EnrichmentScore {

	private String setName;
	private double ES;
	
	public EnrichmentScore() {
	}
	
	public EnrichmentScore(String setName, double ES) {
		this.setName = setName;
		this.ES = ES;
	}

	public String getSetName() {
		return setName;
	}

	public void setSetName(String setName) {
		this.setName = setName;
	}

	public double getES() {
		return ES;
	}

	public void setES(double eS) {
		ES = eS;
	}

	@Override
	public String toString() {
		return "EnrichmentScore [setName=" + setName + ", ES=" + ES + "]";
	}	
	
	
	
}
