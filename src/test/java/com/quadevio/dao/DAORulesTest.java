/*
 * Exercises the repository's data-access rules against a golden master created before each test.
 * Versions of an element are ordered and deleted by number, and blobs are stored per version and
 * follow a renamed identifier. A stored model replaces the earlier one, tags map to groups of
 * equivalent tags, and initWeights gives an element default weights.
 */
package com.quadevio.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadevio.goldenmaster.GoldenMaster;
import com.quadevio.selfhealing.SelfHealingTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The repository rules: version order and cap, blobs, renaming, equivalent tags
 * and default weights.
 */
public class DAORulesTest extends SelfHealingTestBase {

	@Before
	public void createRepository() {
		new File(tmp.getRoot(), "root").mkdir();
		new GoldenMaster("");
	}

	private static void insertVersion(String identify, int version) {
		// A row is the identifier, the version, then the 47 AttributesList columns with only ID
		// filled, as id1, id2 and so on.
		List<String> row = new ArrayList<>(Collections.nCopies(47, ""));
		row.set(0, "id" + version);
		row.add(0, String.valueOf(version));
		row.add(0, identify);
		DAOObjectVersions.insertIntoObjectsVersions(row);
	}

	@Test
	public void versionsAreOrderedAsNumbersAndTheOldestIsDeletedFirst() {
		for (int version = 1; version <= 10; version++) {
			insertVersion("x", version);
		}
		// Ten versions check numeric ordering: sorted as text, "9" would be taken as the latest
		// instead of "10".
		assertEquals("10", DAOObjectVersions.selectVersionFromObjectsVersion("x"));
		assertEquals("id10", DAOObjectVersions.selectAttributeFromObjectVersions("x", "ID"));
		assertEquals("id10", DAOObjectVersions.selectAllAttributeFromObjectVersions("x", 47).get(0));
		assertEquals("id3", DAOObjectVersions.selectAllAttributeFromObjectVersionsByVersion("x", 47, "3").get(0));
		DAOObjectVersions.deleteFirstVersion("x");
		// Deleting the first version removes version 1, leaving 2 as the oldest and nine rows.
		assertEquals("2", DAOObjectVersions.selectFirstVersion("x"));
		assertEquals(9, DAOObjectVersions.getTotalVersions("x"));
		// An identifier with no version
		assertEquals("0", DAOObjectVersions.selectVersionFromObjectsVersion("y"));
		assertEquals("", DAOObjectVersions.selectAttributeFromObjectVersions("y", "ID"));
	}

	@Test
	public void blobsAreStoredPerVersionExportedAndFollowARenamedIdentifier() throws Exception {
		insertVersion("x", 1);
		insertVersion("x", 2);
		File image = tmp.newFile("image.png");
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		DAOCommon.insertBlob("OBJECTSVERSIONS", "x", "NEARBY_IMG1", image.getPath(), "2");
		// The blob went to version 2 only, so version 1 has no image and the call returns null.
		assertNull(DAOObjectVersions.selectImageByVersion("x", "NEARBY_IMG1", tmp.getRoot() + "/v1.png", "1"));

		DAOCommon.updateIdentify("x", "z", "OBJECTSVERSIONS");
		assertFalse(DAOCommon.existSelectedRowInTable("x", "OBJECTSVERSIONS"));
		assertTrue(DAOCommon.existSelectedRowInTable("z", "OBJECTSVERSIONS"));
		File v2 = DAOObjectVersions.selectImageByVersion("z", "NEARBY_IMG1", tmp.getRoot() + "/v2.png", "2");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(v2.toPath()));

		// A model stored again replaces the first
		DAOObjectModels.insertToObjectModels("z", image.getPath());
		Files.write(image.toPath(), new byte[] { 4 });
		DAOObjectModels.insertToObjectModels("z", image.getPath());
		// Two inserts for z leave one row, and the export below holds the second content, the
		// single byte 4.
		assertEquals(List.of("1"), query("SELECT COUNT(*) FROM OBJECTMODELS"));
		File exported = new File(tmp.getRoot(), "model.txt");
		DAOCommon.exportBlob("OBJECTMODELS", "z", "MODEL", exported.getPath());
		assertArrayEquals(new byte[] { 4 }, Files.readAllBytes(exported.toPath()));
	}

	@Test
	public void equivalentTagsAndDefaultWeights() {
		assertEquals(List.of("input", "button", "select", "textarea"), DAOEnumeralTags.getSimilarTags("input"));
		assertEquals(List.of("span"), DAOEnumeralTags.getSimilarTags("span"));

		assertNull(DAOStandardWeights.selectAllWeightsFromStandardWeights("SPAN"));
		new GoldenMaster("").initWeights("span", "x");
		List<Double> weights = DAOWeightsObject.selectAllWeightsFromWeightsObject("x");
		// SPAN had no standard weights before initWeights; afterwards x has 57 weights, the first
		// 2.8 and the last 0.05, and SPAN holds 57 standard weights too.
		assertEquals(57, weights.size());
		assertEquals(2.8, weights.get(0), 1e-6);
		assertEquals(0.05, weights.get(56), 1e-6);
		assertEquals(57, DAOStandardWeights.selectAllWeightsFromStandardWeights("SPAN").size());
	}
}
