/*
 * Reads a ranked list into Gene objects in file order, skipping the first line as a header, which
 * matches the layout Preparator.generateRNK writes. Each non-empty line must split into exactly
 * two tab-separated cells, identifier and value; other lines are reported and skipped, and a
 * repeated identifier keeps its first value.
 */
package edu.mit.yaffelab.driger.generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

public class RNKParser {

	private static final String LINE_SPLIT_REGEX = "\\t"; 
	
	private File rnkFile;
	
	
	public RNKParser(File rnkFile) {
		if (rnkFile.exists() && rnkFile.isFile()) {
			this.rnkFile = rnkFile;
		}
	}

	
	public List<Gene> parse() throws FileNotFoundException {
		List<Gene> geneList = new LinkedList<>();
		Set<String> identifiers = new HashSet<>();
		if (rnkFile == null) {
			System.out.println("File not found");
		}
		try (Scanner scanner = new Scanner(rnkFile, StandardCharsets.UTF_8.name())) {
			String line = "";
			String[] cells = null;
			// ignore rnk file header
			if (scanner.hasNextLine()) {
				scanner.nextLine();
			}
		    while (scanner.hasNextLine()) {
		    	line = scanner.nextLine();
		    	if (line.length() > 0) {
		    		cells = line.split(LINE_SPLIT_REGEX, -1);
		    		if (cells.length == 2) {
		    			if (!identifiers.contains(cells[0])) {
		    				identifiers.add(cells[0]);
		    				// A non-numeric value, including an empty second cell from a line that
		    				// ends in a tab after the identifier, makes parseDouble throw
		    				// NumberFormatException out of parse.
		    				geneList.add(new Gene(cells[0], Double.parseDouble(cells[1])));
		    			} else {
		    				System.out.println("duplicate gene name");
		    			}
		    		} else {
		    			System.out.println("wrong format");
		    		}
		    	}
		    }
		}
		return geneList;
	}
	
	
	
	
	
}
