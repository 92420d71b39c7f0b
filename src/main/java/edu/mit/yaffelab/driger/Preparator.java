/*
 * Turns one delimited time-point matrix into enrichment inputs: generateRNKs writes one ranked
 * list per feature column, and generateGMT writes a gene-set file that groups wells by plate and
 * gene. Both create Constants.TEMP_FOLDER when it is missing, and both read the same file with the
 * same column indices and separator. loadMatrix fills the shared matrix field that generateRNK
 * then reads, so loadMatrix has to run first. Rank identifiers and set members are both built as
 * plate_gene_well, so the two outputs refer to the same entries.
 */
package edu.mit.yaffelab.driger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class Preparator {

	private File tpMatrix;
	private final int plateColumnIndex;
	private final int wellColumnIndex;
	private final int geneIdentifierColumnIndex;
	private final int timePointColumnIndex;
	/**
	 * Index of the first feature column; every header column from here to the end of the header is
	 * treated as a feature.
	 */
	private final int featureIndexOffset;	
	private final String separator;
	private ArrayList<ArrayList<String>> matrix;
	
	public Preparator(File tpMatrix, 
			int plateColumnIndex,
			int wellColumnIndex,
			int geneIdentifierColumnIndex,
			int timePointColumnIndex,
			int featureIndexOffset,
			String separator) {
		this.tpMatrix = tpMatrix;
		this.plateColumnIndex = plateColumnIndex;
		this.wellColumnIndex = wellColumnIndex;
		this.geneIdentifierColumnIndex = geneIdentifierColumnIndex;
		this.timePointColumnIndex = timePointColumnIndex;
		this.featureIndexOffset = featureIndexOffset;
		this.separator = separator;
	}
		
	
	public boolean generateRNKs() throws IOException {
		// create temp output folder		
		File outputFolder = new File(Constants.TEMP_FOLDER);
		if (!outputFolder.exists()) {
			if (!outputFolder.mkdir()) {
				System.err.println("failed to create temp folder");
				return false;
			}			
		}		
		// read matrix into memory
		int featureCount = loadMatrix();
		// process features and build rnk files
		for (int i = featureIndexOffset; i < featureCount + featureIndexOffset; i++) {
			generateRNK(i);
		}
		return true;
	}	
		
	/**
	 * Loads matrix into memory.
	 * 
	 * @return number of features in matrix
	 * @throws FileNotFoundException 
	 */
	private int loadMatrix() throws FileNotFoundException {
		matrix = new ArrayList<>();
		String line = null;
		String[] cells = null;
		try (Scanner scanner = new Scanner(tpMatrix, StandardCharsets.UTF_8.name())) {
		    while (scanner.hasNextLine()) {
		    	line = scanner.nextLine();
		    	// The separator is used as a regular expression. Data rows keep trailing empty cells;
		    	// the header drops them.
		    	cells = line.split(separator, matrix.isEmpty() ? 0 : -1);
		    	matrix.add(new ArrayList<>(Arrays.asList(cells)));
		    }
		}
		// Trailing empty header cells were dropped, so they never count as features; an empty file
		// leaves the list empty and get(0) throws IndexOutOfBoundsException.
		return matrix.get(0).size() - featureIndexOffset;
	}
	
	private void generateRNK(int featureIndex) throws IOException {
		String featureName = matrix.get(0).get(featureIndex);
		PrintWriter out = null;
		for (int i = 1; i < matrix.size(); i++) {
			ArrayList<String> row = matrix.get(i);			
			// The writer opens on the first data row, so a header-only matrix writes no file, and
			// the time point in the file name comes from that first row only.
			if (out == null) {
				out = new PrintWriter(new FileWriter(Constants.TEMP_FOLDER + "/tp" + row.get(timePointColumnIndex) + "_" + featureName + Constants.RNK_FILE_EXTENSION));
				// This first line is a header, and RNKParser skips it when reading the file back.
				out.println("# will be ignored");
			}				
			out.print(row.get(plateColumnIndex));
			out.print("_");
			out.print(row.get(geneIdentifierColumnIndex));
			out.print("_");
			out.print(row.get(wellColumnIndex));
			out.print("\t");
			out.print(row.get(featureIndex));
			out.println();
		}
		if (out != null) { out.close(); }
	}
	
	public boolean generateGMT() throws IOException {
		// create temp output folder		
		File outputFolder = new File(Constants.TEMP_FOLDER);
		if (!outputFolder.exists()) {
			if (!outputFolder.mkdir()) {
				System.err.println("failed to create temp folder");
				return false;
			}			
		}		
		Map<String, Set<String>> geneSets = new HashMap<>();
		try (Scanner scanner = new Scanner(tpMatrix, StandardCharsets.UTF_8.name())) {
			String line = "";
			String[] cells = null;
			String geneSetName = "";
			// ignore the header
			scanner.nextLine();
		    while (scanner.hasNextLine()) {
		    	line = scanner.nextLine();
		    	cells = line.split(separator, -1);
		    	// Sets are keyed plate_gene, and members are the wells.
		    	geneSetName = cells[plateColumnIndex] + "_" + cells[geneIdentifierColumnIndex];
		    	if (!geneSets.containsKey(geneSetName)) {
		    		geneSets.put(geneSetName, new HashSet<>());
		    	}
		    	// The HashSet drops a well that repeats for the same plate and gene.
		    	geneSets.get(geneSetName).add(cells[wellColumnIndex]);
		    }
		}
		printGeneSetFile(geneSets, Constants.GMT_FILE);
		return true;
		
	}
	
	/**
	 * Writes one tab-separated line per set in HashMap iteration order, so the order of sets in
	 * the file is not fixed.
	 */
	private void printGeneSetFile(Map<String,Set<String>> geneSets, String fileName) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(fileName));
		for (Map.Entry<String, Set<String>> geneSet : geneSets.entrySet()) {
			out.print(geneSet.getKey());
			out.print("\t");
			// NA fills the description cell, which GMTParser skips because it reads members from
			// the third cell on.
			out.print("NA");
			for (String gene : geneSet.getValue()) {
				out.print("\t");
				// Members are written as plate_gene_well, the rnk identifiers.
				out.print(geneSet.getKey() + "_" + gene);			
			}
			out.println();
		}
		out.close();
	}
	
}
