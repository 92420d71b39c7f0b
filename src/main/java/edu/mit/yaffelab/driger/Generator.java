/*
 * Computes, for each rank file in turn, an enrichment score for every named gene set, normalises
 * it against random sets of equal size and writes one result file per rank file. processNextRNK
 * sorts the parsed genes and builds rankLUT, idLUT and N, which every scoring method reads, and
 * only then calls calculateNES. score compares a weighted running sum over member ranks with a
 * running sum over non-members, once on the ranks and once on mirrored ranks, keeping the larger
 * deviation with a sign. Random scores per set size are cached in an ESBundle that is reloaded
 * from and saved to generic.dat around each file.
 */
package edu.mit.yaffelab.driger;

import edu.mit.yaffelab.driger.generator.ESBundle;
import edu.mit.yaffelab.driger.generator.EnrichmentScore;
import edu.mit.yaffelab.driger.generator.Gene;
import edu.mit.yaffelab.driger.generator.NormalizedEnrichmentScore;
import edu.mit.yaffelab.driger.generator.RNKParser;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class Generator {
	
	/**
	 * Maps set name to member ids; every member is looked up in rankLUT, so an id absent from the
	 * current rank file unboxes a null and throws NullPointerException.
	 */
	private Map<String, Set<String>> sets;
	
	private String randomESFolder;
	
	private LinkedList<File> rnkFiles;
	
	private Random randomGenerator;
	
	/**
	 * Per-file state rebuilt by processNextRNK: id to 1-based rank, the reverse map, and the gene
	 * count.
	 */
	private Map<String, Integer> rankLUT;
	private Map<Integer, String> idLUT;
	private int N;
	
	private boolean verbose;

	private int numPermutations;
	/**
	 * Opened only when verbose; if opening fails verbose is switched off, so printPScores is never
	 * reached with a null printer.
	 */
	PrintWriter printer = null;
	
	public Generator(File[] rnkFiles, Map<String, Set<String>> sets, String randomESFolder, boolean verbose, int numPermutations) {
		
		this.sets = sets;
		this.randomESFolder = randomESFolder;
		this.rnkFiles = new LinkedList<>(Arrays.asList(rnkFiles));
		this.randomGenerator = new Random();
		this.verbose  = verbose;
		this.numPermutations = numPermutations;
		
		if (this.verbose) {
			try {
			this.printer = new PrintWriter(Constants.PSCORES);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				this.verbose = false;
			}
		}
	}
	
	/**
	 * Swaps the .rnk suffix for .rsl by length alone, e.g. /x/temp/featA.rnk becomes
	 * /x/temp/featA.rsl.
	 */
	private File getResultFile(File rnkFile) {
		String rnkPath = rnkFile.getAbsolutePath();
		String resultPath = rnkPath.substring(0, rnkPath.length()-Constants.RNK_FILE_EXTENSION.length()) + Constants.RESULT_FILE_EXTENSION;
		return new File(resultPath);
		
	}

	public boolean processNextRNK() throws FileNotFoundException, IOException, ClassNotFoundException {
		
		// An empty queue ends the loop in Main and is the point where the pscores writer gets
		// closed.
		if (rnkFiles.size() == 0) {
			if (printer != null) printer.close();
			return false;
		}
		
		File rnkFile = rnkFiles.poll();
		File resultFile = getResultFile(rnkFile);
		
		// An existing result file means the feature is skipped, so an interrupted run resumes
		// where it stopped.
		if (!resultFile.exists()) {
			RNKParser rnkParser = new RNKParser(rnkFile);
			// A NumberFormatException only reports this file; the method still returns true so the
			// caller moves on.
			try {
				List<Gene> list = rnkParser.parse();
				// Sorting first makes list index i correspond to rank i+1 in both lookup tables.
				Collections.sort(list);
				
				this.rankLUT = initRankLUT(list);
				this.idLUT = initIdLUT(list);
				this.N = list.size();
				// Reloading for each file picks up random scores saved after earlier files, so
				// each set size is sampled once.
				ESBundle bundle = loadRandomES();
				List<NormalizedEnrichmentScore> nes = calculateNES(bundle);
				
				//print results to appropriately named file
				print(nes, resultFile.getPath());
				
				//save random ES to file
				ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(randomESFolder + "/generic.dat"));
				// ES map first, then NES map; loadRandomES reads them back in this order.
				stream.writeObject(bundle.getRandomES());
				stream.writeObject(bundle.getRandomNES());
				stream.close();
				System.out.println("dRIGER for feature " + rnkFile.getName().substring(0,  rnkFile.getName().length()-Constants.RNK_FILE_EXTENSION.length()) + " successfully calculated");
			} catch (NumberFormatException ex) {
				//print the specific .rnk file causing problems
				System.err.println(ex.getMessage() + " (" + rnkFile + ")");
			}
		} else {
			System.out.println(resultFile.getName() + " already existed");
		}
		
		return true;
	}
	
	/**
	 * Creates the folder if missing and returns an empty bundle with null maps unless exactly one
	 * generic.dat (in any letter case) is there; generateRandomES fills the null maps.
	 */
	private ESBundle loadRandomES() throws IOException, ClassNotFoundException {
		
		File randomESDirectory = new File(randomESFolder);
		ESBundle bundle = new ESBundle();
		
		if (!randomESDirectory.exists()) {
			randomESDirectory.mkdir();
		}
		
		File[] randomESFiles = randomESDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().equalsIgnoreCase("generic.dat");
			}
		});
		
		if (randomESFiles.length == 1) {
			ObjectInputStream stream = new ObjectInputStream(new FileInputStream(randomESFiles[0]));
			bundle.setRandomES((Map<Integer, List<Double>>) stream.readObject());
			bundle.setRandomNES((Map<Integer, List<Double>>) stream.readObject());
			
			stream.close();
			return bundle;
		} else {
			return bundle;
		}
		
		
		
	}

	public List<NormalizedEnrichmentScore> calculateNES(ESBundle bundle) throws IOException {
		
		List<EnrichmentScore> scores = scoreSets();
		
		return normalizeScores(scores, bundle);
	}
	

	/**
	 * Writes one tab-separated row per set in the list's order, with columns id, ES, NES and
	 * percentile, which Condensator later reads.
	 */
	private void print(List<NormalizedEnrichmentScore> normalizedScores, String fileName) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(fileName));
		
		out.println("id" + "\t" + "ES" + "\t" + "NES" + "\t" + "percentile");
		
		for (NormalizedEnrichmentScore score : normalizedScores) {
			out.print(score.getSetName());
			out.print("\t");
			out.print(score.getES());
			out.print("\t");
			out.print(score.getNES());
			out.print("\t");
			out.print(score.getPercentile());
			out.println();
		}
		
		out.close();
		
	}

	private Map<String, Integer> initRankLUT(List<Gene> sortedList) {
		Map<String, Integer> rankLUT = new HashMap<>();
		for (int i = 0; i < sortedList.size(); i++) {
			rankLUT.put(sortedList.get(i).getName(), i+1);
		}	
		return rankLUT;
	}
	
	private Map<Integer, String> initIdLUT(List<Gene> sortedList) {
		Map<Integer, String> idLUT = new HashMap<>();
		for (int i = 0; i < sortedList.size(); i++) {
			idLUT.put(i+1, sortedList.get(i).getName());
		}
		return idLUT;
	}

	
	private List<NormalizedEnrichmentScore> normalizeScores(List<EnrichmentScore> scores, ESBundle bundle) {
		List<NormalizedEnrichmentScore> normalizedScores = new LinkedList<>();
		
		for (EnrichmentScore score : scores ) {
			normalizedScores.add(normalizeScore(score, bundle));
		}
		return normalizedScores;
	}

	/**
	 * For a positive ES the NES is (ES - median) / MAD + 10 over the non-negative random scores,
	 * e.g. ES 0.6, median 0.4, MAD 0.1 gives 12; otherwise the negative random scores are used and
	 * 10 is subtracted. An ES of exactly zero takes the negative branch, while random zeros are
	 * grouped as positive.
	 */
	private NormalizedEnrichmentScore normalizeScore(EnrichmentScore score, ESBundle bundle) {
		NormalizedEnrichmentScore normalizedScore = new NormalizedEnrichmentScore();
		int setSize = sets.get(score.getSetName()).size();
		
		normalizedScore.setSetName(score.getSetName());
		normalizedScore.setES(score.getES());
		
		// Must run before the percentile lookup, since it fills both the ES and NES lists for this
		// set size.
		List<Double> randomES = generateRandomES(setSize, bundle);
		DescriptiveStatistics positiveRandomScores = new DescriptiveStatistics();
		DescriptiveStatistics negativeRandomScores = new DescriptiveStatistics();
		
		for (Double randomScore : randomES) {
			if (randomScore < 0) {
				negativeRandomScores.addValue(randomScore);
			} else {
				positiveRandomScores.addValue(randomScore);
			}
		}
		
		if (score.getES() > 0) {
			normalizedScore.setNES((score.getES() - positiveRandomScores.getPercentile(50)) / calculateMAD(positiveRandomScores.getValues(), positiveRandomScores.getPercentile(50)) + 10);
		} else {
			normalizedScore.setNES((score.getES() - negativeRandomScores.getPercentile(50)) / calculateMAD(negativeRandomScores.getValues(), negativeRandomScores.getPercentile(50)) - 10);
		}
		
		
		normalizedScore.setPercentile(calculatePercentile(bundle.getRandomNES().get(setSize), normalizedScore.getNES()));
		
		return normalizedScore;
	}

	/**
	 * Fraction of random NES values at or below the score, e.g. 750 of 1000 gives 0.75; an empty
	 * list yields NaN.
	 */
	private double calculatePercentile(List<Double> randomNES, double score) {
		int lessThanCount = 0;
		
		for (Double randomScore : randomNES) {
			if (randomScore <= score) {
				++lessThanCount;
			}
		}
		
		return lessThanCount/(double) randomNES.size();
	}

	/**
	 * 
	 * @param randomES list of random enrichment scores for a specific set size as double
	 * @return normalized enrichment scores in same order as list of unnormalized ones
	 */
	private List<Double> normalizeRandomES(List<Double> randomES) {
	
		// Applies the same median, MAD and plus-or-minus 10 shift as normalizeScore, so observed
		// and random NES share one scale.
		List<Double> normalizedRandomScores = new LinkedList<>();
		DescriptiveStatistics positiveRandomScores = new DescriptiveStatistics();
		DescriptiveStatistics negativeRandomScores = new DescriptiveStatistics();
		
		for (Double randomScore : randomES) {
			if (randomScore < 0) {
				negativeRandomScores.addValue(randomScore);
			} else {
				positiveRandomScores.addValue(randomScore);
			}
		}
		
		double positiveMedian =positiveRandomScores.getPercentile(50); 
		double negativeMedian = negativeRandomScores.getPercentile(50);
		double positiveMAD = calculateMAD(positiveRandomScores.getValues(), positiveMedian);
		double negativeMAD = calculateMAD(negativeRandomScores.getValues(), negativeMedian);
		
		for (Double randomScore : randomES) {
			if (randomScore < 0) {
				normalizedRandomScores.add((randomScore - negativeMedian) / negativeMAD - 10);
			} else {
				normalizedRandomScores.add((randomScore - positiveMedian) / positiveMAD + 10);
			}
		}
		
		return normalizedRandomScores;
	}

	/**
	 * Median absolute deviation, e.g. values 1, 2, 6 with median 2 give deviations 1, 0, 4 and a
	 * MAD of 1.
	 */
	private double calculateMAD(double[] values, double median) {
		DescriptiveStatistics deviations = new DescriptiveStatistics();
		for (double value : values) {
			deviations.addValue(Math.abs(value - median));
		}
		return deviations.getPercentile(50);
	}

	/**
	 * Returns the cached list for this set size, or builds numPermutations random sets of setSize
	 * distinct ids, scores them like real sets and caches both raw and normalised scores. setSize
	 * must not exceed N, or the redraw loop cannot finish.
	 */
	public List<Double> generateRandomES(int setSize, ESBundle bundle) {
		
		if (bundle.getRandomES() ==  null) {
			bundle.setRandomES(new HashMap<Integer, List<Double>>());
		}
		
		if (bundle.getRandomNES() == null) {
			bundle.setRandomNES(new HashMap<Integer, List<Double>>());
		}
		
		Map<Integer, List<Double>> currentRandomES = bundle.getRandomES();
		Map<Integer, List<Double>> currentRandomNES = bundle.getRandomNES();
		
		if (currentRandomES.containsKey(setSize)) {
			return currentRandomES.get(setSize);
		}
		
		List<Double> newRandomES = new LinkedList<>();
		Map<String, Set<String>> randomEntitySets = new HashMap<>();
		
		for (int i = 0; i < numPermutations; i++) {
			Set<String> set = new HashSet<>();
			
			for (int j = 0; j < setSize; j++) {
				
				int randomRank = randomGenerator.nextInt(N) + 1;

				// draw again until an id not yet in the set is found
				while (set.contains(idLUT.get(randomRank))) {
					randomRank = randomGenerator.nextInt(N) + 1;
				}
				
				set.add(idLUT.get(randomRank));
				
			}
			
			randomEntitySets.put(Integer.toString(i), set);
			
		}

		for (EnrichmentScore score : scoreSets(randomEntitySets)) {
			newRandomES.add(score.getES());
		}
		
		currentRandomES.put(setSize, newRandomES);
		currentRandomNES.put(setSize, normalizeRandomES(newRandomES));
		
		return newRandomES;
	}

	
	private List<EnrichmentScore> scoreSets() {
		
		return scoreSets(sets);
	}
	
	private List<EnrichmentScore> scoreSets(Map<String, Set<String>> sets) {
		List<EnrichmentScore> scores = new LinkedList<>();
		
		for (Entry<String, Set<String>> set : sets.entrySet()) {
			scores.add(score(set.getKey(), set.getValue()));
		}

		return scores;
	}

	/**
	 * The mirrored set holds the genes at ranks N-r+1, and reversing its curves makes them
	 * accumulate from the bottom of the list, so esInv measures enrichment at the low end. The
	 * larger deviation wins; on a tie, including both zero, the negated esInv is kept.
	 */
	private EnrichmentScore score(String setName, Set<String> set) {
		
		EnrichmentScore score = new EnrichmentScore();
		
		List<Double> pHit = calculateRankPHit(set);
		
		Set<String> inverseSet = invertRanks(set);
		
		List<Double> pHitInv = calculateRankPHit(inverseSet);
		Collections.reverse(pHitInv);
		
		List<Double> pMiss = calculatePMiss(set);
		List<Double> pMissInv = calculatePMiss(inverseSet);
		Collections.reverse(pMissInv);
		
		if (verbose) {
			printPScores(setName, pHit, pMiss, false);
			printPScores(setName, pHitInv, pMissInv, true);
		}
		
		score.setSetName(setName);
		double es = maximumDeviance(pHit, pMiss);
		double esInv = maximumDeviance(pHitInv, pMissInv);

		if (es > esInv) {
			score.setES( es);
		} else {
			score.setES(-esInv);
			
		}
		
		return score;
	}



	/**
	 * Writes one comma-separated row per list position: set name, 1-based position, pHit, pMiss
	 * and regular or inverse.
	 */
	private void printPScores(String name, List<Double> pHit, List<Double> pMiss, boolean isInverse) {

		String sep = ",";
		for (int i = 0; i < pHit.size(); i++) {
			printer.print(name);
			printer.print(sep);
			printer.print(i + 1);
			printer.print(sep);
			printer.print(pHit.get(i));
			printer.print(sep);
			printer.print(pMiss.get(i));
			printer.print(sep);
			
			if (isInverse) {
				printer.println("inverse");
			} else {
				printer.println("regular");
			}
		}
		
	}

	/**
	 * Sums the weights N-rank+1 of all members, so higher-ranked members weigh more, e.g. N 5 and
	 * ranks 1 and 3 give 5 + 3 = 8.
	 */
	private int calculateRankNR(Set<String> set) {
		int NR = 0;
		for (String id : set) {
			NR += computeScore(rankLUT.get(id));
		}
		return NR;
	}
	
	private int computeScore(int rank) {
		return invertRank(rank, N);
	}
	
	private int invertRank(int rank, int length) {
		return length - rank + 1;
	}

	private Set<String> invertRanks(Set<String> set) {
		
		Set<String> invertedSet = new HashSet<>(set.size());
		for (String id : set) {
			int invRank = invertRank(rankLUT.get(id), N);
			
			invertedSet.add(idLUT.get(invRank));
		}
		return invertedSet;
	}

	/**
	 * Entry i-1 is the summed weight of members ranked at most i divided by the total, rising to 1
	 * at i = N; with N 5 and ranks 1 and 3 it is 0.625, 0.625, 1, 1, 1. Each step rescans the set,
	 * so the cost is N times the set size.
	 */
	private List<Double> calculateRankPHit(Set<String> set) {
		List<Double> pHit = new ArrayList<>(N);
		
		double NR = calculateRankNR(set);
		double pHitLocal = 0;
		for (int i = 1; i <= N; i++) {
			pHitLocal = 0.0;
			for (String id : set) {
				int rank = rankLUT.get(id);
				if (rank <= i) {
					pHitLocal += computeScore(rank) / NR;
				}
			}
			pHit.add(pHitLocal);
		}
		
		return pHit;
	}

	/**
	 * Entry i-1 is the share of non-members among the first i ranks, (i - hits) / (N - set size);
	 * the same example gives 0, 1/3, 1/3, 2/3, 1.
	 */
	private List<Double> calculatePMiss(Set<String> set) {
		
		List<Double> pMiss = new ArrayList<>(N);
		
		double f = 1/((double) N-set.size());
		int pHitCount = 0;
		
		for (int i = 1; i <= N; i++) {
			pHitCount = 0;
			for (String id : set) {
				if (rankLUT.get(id) <= i) {
					++pHitCount;
				}
			}
			
			pMiss.add((i-pHitCount) * f);
		}
		
		
		return pMiss;
	}
		
	/**
	 * Largest amount by which pHit exceeds pMiss, never below 0; in the example it is 1 - 1/3 at
	 * position 3. Unequal sizes are only logged, and the loop follows the length of pHit.
	 */
	private double maximumDeviance(List<Double> pHit, List<Double> pMiss) {
		if (pHit.size() != pMiss.size()) System.err.println("pHit and pMiss sizes unequal");
		
		double maximumDeviance = 0;
		for (int i = 0; i < pHit.size(); i++) {
			if (pHit.get(i) - pMiss.get(i) > maximumDeviance) {
				maximumDeviance = pHit.get(i) - pMiss.get(i);
			}
		}
		
		return maximumDeviance;
	}
}
