/*
 * Reads a tab-separated gene-set file into a map from set name to its members. Each non-empty line
 * needs more than two cells: the name, a skipped second cell, then the members, so a line with
 * cells S, NA, a, b yields S with members {a, b}. Lines with two or fewer cells are reported and
 * skipped, and a repeated name keeps its first members.
 */
package edu.mit.yaffelab.driger.generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class GMTParser {

	private static final String LINE_SPLIT_REGEX = "\\t"; 
	
	private File gmtFile;
	
	
	/**
	 * A missing path or a directory leaves gmtFile null.
	 */
	public GMTParser(File gmtFile) {
		if (gmtFile.exists() && gmtFile.isFile()) {
			this.gmtFile = gmtFile;
		}
	}

	
	public Map<String, Set<String>> parse() throws FileNotFoundException {
		Map<String, Set<String>> geneSets = new HashMap<>();
		if (gmtFile == null) {
			System.out.println("File not found");
		}
		try (Scanner scanner = new Scanner(gmtFile, StandardCharsets.UTF_8.name())) {
			String line = "";
			String[] cells = null;
		    while (scanner.hasNextLine()) {
		    	line = scanner.nextLine();
		    	if (line.length() > 0) {
		    		cells = line.split(LINE_SPLIT_REGEX);
		    		if (cells.length > 2) {
		    			if (!geneSets.containsKey(cells[0])) {
		    				Set<String> geneSet = new HashSet<>();
		    				for (int i = 2; i < cells.length; i++) {
		    					geneSet.add(cells[i]);
		    				}
		    				geneSets.put(cells[0], geneSet);
		    			} else {
		    				System.out.println("duplicate gene set");
		    			}
		    		} else {
		    			System.out.println("wrong format");
		    		}
		    	}
		    }
		}
		return geneSets;
	}
	
	
	
	
	
}
