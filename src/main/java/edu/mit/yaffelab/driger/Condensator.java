/*
 * Merges per-feature result files into one tab-separated matrix written to Constants.ES_MATRIX.
 * parseFile reads each file into an id-to-value map, addToMatrix files those values under the
 * feature name taken from the file name, and print writes the ids as sorted rows and the sorted
 * union of feature names as columns. The whole matrix is built before anything is printed.
 */
package edu.mit.yaffelab.driger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Scanner;
import java.util.Set;

public class Condensator {
	
	private File[] featureFiles;
	
	public Condensator(File[] featureFiles) {
		this.featureFiles = featureFiles;
	}
	
	public void combineScoreFiles() throws IOException {
		
		// Maps row id to feature name to value; a later file with the same feature name overwrites
		// earlier values for ids they share.
		Map<String, Map<String, String>> enrichmentScoreMatrix = new HashMap<>();
		for (File featureFile: featureFiles) {
			
			Map<String, String> featureValues = parseFile(featureFile);
			addToMatrix(enrichmentScoreMatrix, featureValues, extractFeatureName(featureFile.getName()));
		}
		
		print(enrichmentScoreMatrix);
	}



	private void print(Map<String, Map<String, String>> enrichmentScoreMatrix) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(Constants.ES_MATRIX));
		List<String> genes = new LinkedList<>(enrichmentScoreMatrix.keySet());
		Collections.sort(genes);
		// Columns are the features of all genes together.
		Set<String> featureSet = new HashSet<>();
		for (String gene : genes) {
			featureSet.addAll(enrichmentScoreMatrix.get(gene).keySet());
		}
		List<String> features = new LinkedList<>(featureSet);
		Collections.sort(features);
		
		out.print("id");
		for (String feature : features) {
			out.print("\t");
			out.print(feature);
		}
		
		out.println();
		
		for (String gene : genes) {
			out.print(gene);
			for (String feature : features) {
				out.print("\t");
				
				// An id with no value for this feature has no inner entry, so get returns null and
				// the cell is printed as the text null.
				out.print(enrichmentScoreMatrix.get(gene).get(feature));
			}
			out.println();
		}
		
		
		out.close();
		
		
	}

	private void addToMatrix(Map<String, Map<String, String>> enrichmentScoreMatrix, Map<String, String> featureValues,
			String featureName) {
		
		for (Entry<String, String> geneFeaturePair : featureValues.entrySet()) {
			
			if (!enrichmentScoreMatrix.containsKey(geneFeaturePair.getKey())) {
				enrichmentScoreMatrix.put(geneFeaturePair.getKey(), new HashMap<String, String>());
			}
			
			enrichmentScoreMatrix.get(geneFeaturePair.getKey()).put(featureName, geneFeaturePair.getValue());
		}
		
	}

	private String extractFeatureName(String fileName) {
		// Drops the .rsl extension, e.g. "featA.rsl" becomes "featA".
		return fileName.substring(0, fileName.length() - Constants.RESULT_FILE_EXTENSION.length());
	}

	private Map<String, String> parseFile(File featureFile) throws FileNotFoundException {
		
		Map<String, String> featureValues = new HashMap<>();
		
		try (Scanner scanner = new Scanner(featureFile, StandardCharsets.UTF_8.name())) {
			// The first line is a header and is discarded; an empty file makes nextLine throw
			// NoSuchElementException.
			String line = scanner.nextLine();
			String[] cells;
			
			while (scanner.hasNextLine()) {
				line = scanner.nextLine();
				if (line.length() > 0) {
					cells = line.split(Constants.SCORE_LINE_SPLIT);
					
					// Only four-cell rows count; the value is the third cell, which in files from
					// Generator.print is the NES column. A repeated id keeps its last value.
					if (cells.length == 4) {
						featureValues.put(cells[0], cells[2]);
					}
				}
				
			}
		}
		return featureValues;
	}

}
