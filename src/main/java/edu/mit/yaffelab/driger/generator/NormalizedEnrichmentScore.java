package edu.mit.yaffelab.driger.generator;

/**
 * An enrichment score with its NES and its percentile among random NES of the same set size.
 */
public class NormalizedEnrichmentScore extends EnrichmentScore {

	private double NES;
	private double percentile;

	public double getNES() {
		return NES;
	}

	public void setNES(double nES) {
		NES = nES;
	}

	public double getPercentile() {
		return percentile;
	}

	public void setPercentile(double percentile) {
		this.percentile = percentile;
	}
	
}
