package com.garrebex.aiengine;

import com.quadevio.attributes.AttributesList;
import com.quadevio.attributes.NearBy;
import com.quadevio.dao.DAOObjectVersions;
import com.quadevio.goldenmaster.GoldenMaster;
import com.quadevio.log.LogCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Used to perform some actions to get training data.
 * 
 * 
 *
 */
public class TrainingUtils {

	/** Log4j Logger */
	private static final Logger log = LogCommon.getLogger(TrainingUtils.class.getName());

	/**
	 * Build the training values arrays to predict in ObjectVersions table.
	 * Method to return int table with Attributes in table file format
	 * 
	 * @param identify Target element search in GoldenMaster
	 * @return Training Attributes values obtained
	 */
	public static int[][] getValuesAVFormat(String identify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> " + "identify=" + identify);
		// Row 0 holds which attributes and images the first version has, and each later row
		// compares one version with the next. Example: versions 1 to 3 give row 0 for version 1,
		// row 1 for 1 against 2, and row 2 for 2 against 3. totalVersions must be at least
		// lastVersion - firstVersion + 1.
		int lastVersion = Integer.parseInt(DAOObjectVersions.selectVersionFromObjectsVersion(identify));
		log.debug("LastVerion in GoldenMaster => " + lastVersion);

		List<String> attrv1 = new ArrayList<String>();
		List<File> imgsv1 = new ArrayList<File>();
		List<String> attrv2 = new ArrayList<String>();
		List<File> imgsv2 = new ArrayList<File>();
		GoldenMaster gm = new GoldenMaster(identify);

		int totalVersions = DAOObjectVersions.getTotalVersions(identify);
		log.debug("Total number of versions in GoldenMaster => " + totalVersions);
		int m[][] = new int[totalVersions][58];

		int totalAttr = new AttributesList().getNumberOfAttributes();

		int firstVersion = Integer.parseInt(DAOObjectVersions.selectFirstVersion(identify));
		log.debug("FirstVerion in GoldenMaster => " + firstVersion);

		if (lastVersion >= 1) {
			attrv1 = DAOObjectVersions.selectAllAttributeFromObjectVersionsByVersion(identify, totalAttr,
					String.valueOf(firstVersion));
			imgsv1 = gm.getImagesFromObjectVersionsByVersion(String.valueOf(firstVersion));
			m[0] = getAVValues(attrv1, attrv2, imgsv1, imgsv2);
			int arrayIndex = 0;
			for (int i = firstVersion; i < lastVersion; i++) {
				arrayIndex++;
				attrv1 = DAOObjectVersions.selectAllAttributeFromObjectVersionsByVersion(identify, totalAttr,
						String.valueOf(i));
				imgsv1 = gm.getImagesFromObjectVersionsByVersion(String.valueOf(i));
				attrv2 = DAOObjectVersions.selectAllAttributeFromObjectVersionsByVersion(identify, totalAttr,
						String.valueOf(i + 1));
				imgsv2 = gm.getImagesFromObjectVersionsByVersion(String.valueOf(i + 1));
				m[arrayIndex] = getAVValues(attrv1, attrv2, imgsv1, imgsv2);
			}
			return m;
		} else {
			// With no version above 0, every row stays all zeros.
			return m;
		}
	}

	/**
	 * Method to reeturn Attribute-Value format of Golden Master
	 * 
	 * @param attr1 List of attr1
	 * @param attr2 List of attr2
	 * @param imgs1 List of imgs1
	 * @param imgs2 List of imgs2
	 * @return All the values in AV format
	 */
	public static int[] getAVValues(List<String> attr1, List<String> attr2, List<File> imgs1, List<File> imgs2) {
		// Fills attributes first, then images, one slot each in list order. The combined count
		// must not exceed 56.
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> " + "List<String>, List<String>, List<File>, List<File>");
		int values[] = new int[56];
		int pos = 0;
		// An empty second list means presence only: 1 for a non-empty attribute or a non-null
		// image.
		if (attr2.isEmpty()) {
			for (int i = 0; i < attr1.size(); i++) {
				if (attr1.get(i).isEmpty()) {
					values[pos] = 0;
				} else {
					values[pos] = 1;
				}
				pos++;
			}
			for (int i = 0; i < imgs1.size(); i++) {
				if (imgs1.get(i) == null) {
					values[pos] = 0;
				} else {
					values[pos] = 1;
				}
				pos++;
			}
		} else {
			NearBy nb = new NearBy();
			for (int i = 0; i < attr2.size(); i++) {
				// A match needs a non-empty value, so two empty attributes score 0. attr1 must be
				// at least as long as attr2.
				if (!attr2.get(i).isEmpty() && attr2.get(i).equals(attr1.get(i))) {
					values[pos] = 1;
				} else {
					values[pos] = 0;
				}
				pos++;
			}
			for (int i = 0; i < imgs2.size(); i++) {
				if (imgs2.get(i) == null) {
					values[pos] = 0;
				} else if (nb.compareImages(imgs1.get(i), imgs2.get(i))) {
					values[pos] = 1;
				} else {
					values[pos] = 0;
				}
				pos++;
			}
		}
		log.debug(values);
		return values;
	}
}
