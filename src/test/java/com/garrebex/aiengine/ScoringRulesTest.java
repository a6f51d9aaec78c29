/*
 * Checks three scoring rules. generateAVFormat turns attribute and image pairs into an index:match
 * string, and HammingStrategy ranks such strings. Training moves one element's score only, and
 * TrainingUtils.getAVValues builds training rows from consecutive versions.
 */
package com.garrebex.aiengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadevio.dao.DAOObjectVersions;
import com.quadevio.goldenmaster.GoldenMaster;
import com.quadevio.selfhealing.CandidateByHTMLStrategy;
import com.quadevio.selfhealing.SelfHealingTestBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The rules candidates are scored by: the AV string of a candidate against the golden master, the
 * Hamming score of an AV string, and the training rows built from the version history.
 */
public class ScoringRulesTest extends SelfHealingTestBase {

	@Test
	public void avStringMarksMatchesAndEmptyOrMissingValuesAsNoMatch() {
		File absent = new File(tmp.getRoot(), "absent.png");
		// Attribute pairs give positions 1 to 3 and image pairs 4 and 5: equal "a" gives 1, "b"
		// against "x" and two empty strings give 0, a null image against a file gives 0, and the
		// same absent file on both sides is expected as 1.
		String av = CandidateByHTMLStrategy.generateAVFormat(Arrays.asList("a", "b", ""), Arrays.asList(null, absent),
				Arrays.asList("a", "x", ""), Arrays.asList(absent, absent));
		assertEquals("1:1,2:0,3:0,4:0,5:1", av);
	}

	@Test
	public void hammingScoresMoreMatchesHigher() throws Exception {
		new File(tmp.getRoot(), "root").mkdir();
		new GoldenMaster("").initWeights("input", "x");
		StringBuilder all = new StringBuilder("1:1");
		StringBuilder half = new StringBuilder("1:0");
		// half alternates 0 and 1 from index 1, so 28 of its 56 positions match, against 56 for
		// all.
		for (int i = 2; i <= 56; i++) {
			all.append(',').append(i).append(":1");
			half.append(',').append(i).append(i % 2 == 0 ? ":1" : ":0");
		}
		HammingStrategy hamming = new HammingStrategy("x");
		assertTrue(hamming.getScoring("", all.toString()) > hamming.getScoring("", half.toString()));
		// A string whose match value is not a number is expected to score 0.
		assertEquals(0, hamming.getScoring("", "1:a"), 0);
	}

	@Test
	public void hammingScoresWithTheBiasTrainedForTheElement() throws Exception {
		configure("SHTraining=ON");
		new File(tmp.getRoot(), "root").mkdir();
		new GoldenMaster("").initWeights("input", "x");
		new GoldenMaster("").initWeights("input", "y");
		for (int version = 1; version <= 2; version++) {
			// Each row is the identifier, then the version, then 47 attribute values, the order
			// that the two add(0) calls produce.
			List<String> row = new ArrayList<>(Collections.nCopies(47, "a"));
			row.add(0, String.valueOf(version));
			row.add(0, "y");
			DAOObjectVersions.insertIntoObjectsVersions(row);
		}
		float x = new HammingStrategy("x").getScoring("", "1:1,2:1");
		// Only y is trained; x is scored before and after to show its score does not move.
		new HammingStrategy("y").train("", "");
		float y = new HammingStrategy("y").getScoring("", "1:1,2:1");
		// Training another element leaves the score of x as it was
		assertEquals(x, new HammingStrategy("x").getScoring("", "1:1,2:1"), 0);
		assertTrue(y > x);
		// As after a restart
		HammingStrategy.bias = HammingStrategy.INITIAL_BIAS;
		assertEquals(y, new HammingStrategy("y").getScoring("", "1:1,2:1"), 0);
	}

	@Test
	public void trainingRowsMarkPresenceThenUnchangedValues() {
		List<File> none = Collections.nCopies(9, null);
		// With no earlier version, a value gives 1 when present and 0 when empty.
		int[] first = TrainingUtils.getAVValues(Arrays.asList("a", "", "c"), Collections.emptyList(), none,
				Collections.emptyList());
		assertArrayEquals(new int[] { 1, 0, 1 }, Arrays.copyOf(first, 3));
		// With an earlier version, a value gives 1 only when present and unchanged: "a" stays 1,
		// and "c" becoming "d" gives 0.
		int[] next = TrainingUtils.getAVValues(Arrays.asList("a", "", "c"), Arrays.asList("a", "", "d"), none, none);
		assertArrayEquals(new int[] { 1, 0, 0 }, Arrays.copyOf(next, 3));
	}
}
