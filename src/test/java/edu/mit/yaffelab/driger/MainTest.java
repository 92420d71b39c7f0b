/*
 * Runs Main.main end to end on a small CSV matrix written into the working directory, then reads
 * back the files the run leaves under the temp folder and the shared score files. Each test starts
 * from an emptied temp folder and no ES matrix, so one test's outputs cannot satisfy another's
 * checks. Within a single test, files are kept between runs, which is how reuse of earlier results
 * is checked. Console output is captured so that messages and the final status line can be
 * asserted.
 */
package edu.mit.yaffelab.driger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the program as its user does, in surefire's working directory (target/test-run).
 */
public class MainTest {

	private static final String MATRIX = "matrix.csv";

	@BeforeEach
	public void emptyWorkingFolder() {
		// Files are deleted before the folder because File.delete cannot remove a directory that
		// still has entries.
		File temp = new File(Constants.TEMP_FOLDER);
		if (temp.exists()) {
			for (File file : temp.listFiles()) {
				file.delete();
			}
			temp.delete();
		}
		new File(Constants.ES_MATRIX).delete();
	}

	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Both streams share one autoflushing buffer, so messages from standard output and
		// standard error keep their relative order in the returned text.
		PrintStream capture = new PrintStream(buffer, true, "UTF-8");
		System.setOut(capture);
		System.setErr(capture);
		try {
			Main.main(args);
		} finally {
			// Restoring in finally means an exception from main does not leave JUnit's own output
			// going into the buffer.
			System.setOut(out);
			System.setErr(err);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void matrix(String... lines) throws IOException {
		Files.write(Paths.get(MATRIX), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	private static List<String> read(String path) throws IOException {
		return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
	}

	/** The cells of one column of a tab-separated file, each as id=cell. */
	private static Set<String> column(String path, int index) throws IOException {
		Set<String> cells = new HashSet<>();
		List<String> lines = read(path);
		// The first line is a header and is skipped.
		for (String line : lines.subList(1, lines.size())) {
			String[] row = line.split("\t");
			// Keying each cell by its row id lets two files be compared as sets, whatever their
			// row order.
			cells.add(row[0] + "=" + row[index]);
		}
		return cells;
	}

	@Test
	public void wholeRunScoresAndCondensesEverySet() throws Exception {
		// N = 4: P1_A stands at ranks 1 and 3 of feature f, P1_B at ranks 2 and 4.
		matrix("plate,well,gene,tp,f,g", "P1,w1,A,1,4,1", "P1,w2,B,1,3,2", "P1,w3,A,1,2,3", "P1,w4,B,1,1,4");
		// The arguments give the indexes of the plate, well, gene and timepoint columns, then the
		// first feature column.
		String output = run(MATRIX, "0", "1", "2", "3", "4");
		assertTrue(output.endsWith("condensation: done" + System.lineSeparator()), output);

		Set<String> es = column("temp/tp1_f.rsl", 1);
		assertEquals(2, es.size());
		for (String cell : es) {
			double value = Double.parseDouble(cell.substring(cell.indexOf('=') + 1));
			// P1_A holds ranks 1 and 3 of four, so it is expected to score positive and P1_B to
			// score the mirrored negative value.
			assertEquals(cell.startsWith("P1_A=") ? 2 / 3.0 : -2 / 3.0, value, 1e-9);
		}
		List<String> scores = read(Constants.ES_MATRIX);
		// Columns are named timepoint then feature, and rows are named plate then gene.
		assertEquals("id\ttp1_f\ttp1_g", scores.get(0));
		// The header plus one row for each of the two sets.
		assertEquals(3, scores.size());
		assertTrue(scores.get(1).startsWith("P1_A\t") && scores.get(2).startsWith("P1_B\t"));
	}

	@Test
	public void usageAndArgumentChecksWriteNothing() throws Exception {
		// Four arguments are too few, so only the usage text is printed.
		assertTrue(run(MATRIX, "0", "1", "2", "3").startsWith("usage:"));
		matrix("plate,well,gene,tp,f", "P1,w1,A,1,4");
		assertTrue(run(MATRIX, "x", "1", "2", "3", "4").contains("<plateColumnIndex> argument invalid: x"));
		assertTrue(run(MATRIX, "0", "1", "2", "3", "4", "2").contains("<verbose> argument invalid: 2"));
		assertTrue(run("missing.csv", "0", "1", "2", "3", "4").contains("file not found"));
		// None of these rejected calls may create the temp folder.
		assertFalse(new File(Constants.TEMP_FOLDER).exists());
	}

	@Test
	public void valueThatIsNoNumberSkipsOnlyItsRanking() throws Exception {
		matrix("plate,well,gene,tp,good,bad,empty", "P1,w1,A,1,4,1,1", "P1,w2,B,1,3,x,", "P1,w3,A,1,2,3,3", "P1,w4,B,1,1,4,4");
		String output = run(MATRIX, "0", "1", "2", "3", "4");
		// Rankings that fail on a non-number or an empty cell are named in the output, and only
		// the good column reaches the matrix.
		assertTrue(output.contains("tp1_bad.rnk)") && output.contains("tp1_empty.rnk)"), output);
		assertEquals("id\ttp1_good", read(Constants.ES_MATRIX).get(0));

		// Another plate: its sets sort first and have no tp1_good score.
		matrix("plate,well,gene,tp,good,other", "P0,w1,A,1,4,1", "P0,w2,B,1,3,2", "P0,w3,A,1,2,3", "P0,w4,B,1,1,4");
		output = run(MATRIX, "0", "1", "2", "3", "4");
		// The temp folder is not cleared between runs inside one test, so the earlier result file
		// is reported and reused.
		assertTrue(output.contains("tp1_good.rsl already existed"), output);
		List<String> scores = read(Constants.ES_MATRIX);
		assertEquals("id\ttp1_good\ttp1_other", scores.get(0));
		// Header plus P0_A, P0_B, P1_A and P1_B.
		assertEquals(5, scores.size());
	}

	@Test
	public void savedRandomScoresServeLaterRankings() throws Exception {
		// up2 is 3 x up, the same order: with the same random scores both get the same NES.
		String[] lines = new String[25];
		lines[0] = "plate,well,gene,tp,up,up2";
		for (int i = 1; i < lines.length; i++) {
			// Because 7 and 24 share no factor, i = 1..24 gives each value 0..23 exactly once, for
			// example 7, 14, 21, 4, so no two rows tie.
			int value = (i * 7) % 24;
			lines[i] = "P1,w" + i + ",G" + (i % 4) + ",1," + value + "," + 3 * value;
		}
		matrix(lines);
		run(MATRIX, "0", "1", "2", "3", "4", "0", "200");
		List<String> scores = read(Constants.ES_MATRIX);
		for (String row : scores.subList(1, scores.size())) {
			String[] cells = row.split("\t");
			assertEquals(cells[1], cells[2], row);
		}
		// Column 3 of the two result files must match cell for cell.
		assertEquals(column("temp/tp1_up.rsl", 3), column("temp/tp1_up2.rsl", 3));
	}

	@Test
	public void verboseRunWritesWholePScores() throws Exception {
		matrix("plate;well;gene;tp;f", "P1;w1;A;1;4", "P1;w2;B;1;3", "P1;w3;A;1;2", "P1;w4;B;1;1");
		// The last argument sets the separator to match the semicolons in the matrix.
		run(MATRIX, "0", "1", "2", "3", "4", "1", "5", ";");
		String pscores = new String(Files.readAllBytes(Paths.get(Constants.PSCORES)), StandardCharsets.UTF_8);
		assertTrue(pscores.endsWith(System.lineSeparator()));
		Set<String> names = new HashSet<>();
		for (String line : read(Constants.PSCORES)) {
			String[] fields = line.split(",");
			// Every line has exactly five comma-separated fields, and the last one names the
			// direction.
			assertEquals(5, fields.length, line);
			assertTrue(fields[4].equals("regular") || fields[4].equals("inverse"), line);
			names.add(fields[0]);
		}
		assertEquals(new HashSet<>(Arrays.asList("P1_A", "P1_B", "0", "1", "2", "3", "4")), names);
	}

	@Test
	public void columnsInAnotherOrderAreFollowed() throws Exception {
		// The arguments 3, 2, 0, 1 follow the plate, well, gene and timepoint columns to their
		// moved positions.
		matrix("gene,tp,well,plate,f", "A,1,w1,P1,4", "B,1,w2,P1,3", "A,1,w3,P1,2", "B,1,w4,P1,1");
		assertTrue(run(MATRIX, "3", "2", "0", "1", "4").contains("condensation: done"));
		Set<String> rowNames = new HashSet<>();
		for (String line : read("temp/tp1_f.rnk")) {
			rowNames.add(line.split("\t")[0]);
		}
		for (String line : read(Constants.GMT_FILE)) {
			List<String> cells = Arrays.asList(line.split("\t"));
			// From the third cell on, each line lists members, and each member must be a row id of
			// the ranking file.
			assertTrue(rowNames.containsAll(cells.subList(2, cells.size())), line);
		}
	}
}
