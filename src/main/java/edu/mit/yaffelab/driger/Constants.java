/*
 * Shared file names, extensions and the split pattern used by the preparation, generation and
 * condensation steps.
 */
package edu.mit.yaffelab.driger;

public class Constants {
	
	public static final String TEMP_FOLDER = "temp";
	
	public static final String GMT_FILE = TEMP_FOLDER + "/hairpin_sets.gmt";
	
	public static final String ES_MATRIX = "dRIGER_enrichment_scores.txt";
	
	public final static String RNK_FILE_EXTENSION = ".rnk";
	
	public final static String RESULT_FILE_EXTENSION = ".rsl";
	
	/**
	 * Regex for String.split, matching one tab.
	 */
	public final static String SCORE_LINE_SPLIT = "\\t";

	public final static String PSCORES = TEMP_FOLDER + "/pscores.txt";
}
