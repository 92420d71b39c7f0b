package edu.mit.yaffelab.driger.generator;

/**
 * An identifier with its score; sorting puts the highest score first, so rank 1 is the top.
 */
public class Gene implements Comparable<Gene> {

	private String name;
	private double score;
	
	public Gene(String name, double score) {
		this.name = name;
		this.score = score;
	}

	public String getName() {
		return name;
	}

	@Override
	public int compareTo(Gene other) {
		return Double.compare(other.score, score);
	}
	
}
