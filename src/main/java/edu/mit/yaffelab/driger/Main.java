/*
 * Command-line entry point that runs three stages in order: Preparator works from the input
 * matrix, Generator turns each rank file in the temp folder into a result file, and Condensator
 * merges all result files into one matrix. Fewer than six arguments only print usage, and any
 * invalid argument prints a message and returns before any stage starts.
 */
package edu.mit.yaffelab.driger;

import edu.mit.yaffelab.driger.generator.GMTParser;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class Main {

	/*
	 *
	 * <matrixFilePath>
	 * <plateColumnIndex>
	 * <wellColumnIndex>
	 * <geneIdentifierColumnIndex>
	 * <timePointColumnIndex>
	 * <featureIndexOffset>
	 * [<verbose>]
	 * [<numPermutations>]
	 * [<separator>]  
	 * 
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		
		// Defaults for the optional arguments; the separator is a regex matching a comma or a tab.
		boolean verbose = false;
		int numPermutations = 1000;
		String separator = ",|\\t";
		
		if (args.length > 5) {
			
			
			// parseInt signals failure with -1, so a literal -1 argument also stops the run.
			int plateColumnIndex = parseInt(args[1], "plateColumnIndex");
			if (plateColumnIndex == -1) return;
			int wellColumnIndex = parseInt(args[2], "wellColumnIndex");
			if (wellColumnIndex == -1) return;
			int geneIdentifierColumnIndex = parseInt(args[3], "geneIdentifierColumnIndex");
			if (geneIdentifierColumnIndex == -1) return;
			int timePointColumnIndex = parseInt(args[4], "timePointColumnIndex");
			if (timePointColumnIndex == -1) return;
			int featureIndexOffset = parseInt(args[5], "featureIndexOffset");
			if (featureIndexOffset == -1) return;
			
			
			if (args.length > 6) {
				// Only 1 or 0 are accepted for verbose.
				if ("1".equals(args[6])) {
					verbose = true;
				} else if ("0".equals(args[6])) {
					verbose = false;
				} else {
					System.err.println("value of specified <verbose> argument invalid: " + args[6] + " (expected values: 0|1)");
					return;
				}
			}
			
			if (args.length > 7) {
				numPermutations = parseInt(args[7], "numPermutations");
				if (numPermutations == -1) return;
			}
			
			if (args.length > 8) {
				separator = args[8];
			}
			
			System.out.println("preprocessing: initialization");
			File tpMatrixFile = new File(args[0]);
			
			if (!tpMatrixFile.exists() || !tpMatrixFile.isFile()) {
				System.err.println("preprocessing: failed - file not found");
				return;
			}
			
			Preparator preparator = new Preparator(
					tpMatrixFile, 
					plateColumnIndex, 
					wellColumnIndex, 
					geneIdentifierColumnIndex, 
					timePointColumnIndex,
					featureIndexOffset,
					separator);
			
			// Either preparation step returning false ends the run.
			if (!preparator.generateRNKs()) return;
			
			if (!preparator.generateGMT()) return;

			System.out.println("preprocessing: done");
			System.out.println("generation: initialization");
			File tempFolder = new File(Constants.TEMP_FOLDER);
			// Lists every .rnk file in the temp folder, including any left from earlier runs.
			File[] rnkFiles = tempFolder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.toString().endsWith(Constants.RNK_FILE_EXTENSION);
				}
			});

			Map<String, Set<String>> sets = new GMTParser(new File(Constants.GMT_FILE)).parse();
			Generator generator = new Generator(rnkFiles, sets, Constants.TEMP_FOLDER, verbose, numPermutations);
			
			// processNextRNK handles one file per call and returns false once the queue is empty.
			while (generator.processNextRNK()) {}
			System.out.println("generation: done");

			System.out.println("condensation: initialization");
			// Listed only after generation so the newly written .rsl files are included.
			File[] featureFiles = tempFolder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.toString().endsWith(Constants.RESULT_FILE_EXTENSION);
				}
			});
			
			Condensator condensator =  new Condensator(featureFiles);
			
			condensator.combineScoreFiles();
			System.out.println("condensation: done");
			
		} else {
			System.out.println("usage:\n  dRIGER <matrixFilePath> <plateColumnIndex> <wellColumnIndex> <geneIdentifierColumnIndex> <timePointColumnIndex> <featureIndexOffset> [<verbose>] [<numPermutations>] [<separator>]");
		}
		

	}
	
	/**
	 * Returns the parsed value, or prints an error naming the argument and returns -1.
	 */
	public static int parseInt(String argument, String name) {
		try {
			return Integer.parseInt(argument);
		} catch (NumberFormatException e) {
			System.err.println("value of specified <" + name + "> argument invalid: " + argument + " (expected numeric value)");
			return -1;
		}
	}

}
