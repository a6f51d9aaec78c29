package com.quadevio.goldenmaster;

import com.quadevio.attributes.AttributesList;
import com.quadevio.attributes.CommonUtil;
import com.quadevio.attributes.NearBy;
import com.quadevio.attributes.RetrieveAttributes;
import com.quadevio.dao.DAOCommon;
import com.quadevio.dao.DAOEnumeralTags;
import com.quadevio.dao.DAOObjectModels;
import com.quadevio.dao.DAOObjectVersions;
import com.quadevio.dao.DAOStandardWeights;
import com.quadevio.dao.DAOWeightsObject;
import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

public class GoldenMaster {

	private final Logger log = LogCommon.getLogger(GoldenMaster.class.getName());

	private static final int NUM_POS_IMAGES_EXT = 4;

	private RetrieveAttributes ra;
	private String identify;

	public GoldenMaster(RetrieveAttributes ra, String identify) {
		super();
		this.ra = ra;
		this.identify = identify;
		// Both constructors ensure the database file exists before any DAO call.
		checkDB();
	}

	public GoldenMaster(String identify) {
		super();
		// ra stays null until updateObjectGoldenMaster or setRetrieveAttributes assigns it.
		// getAllAttributes and getAllImages depend on it.
		this.ra = null;
		this.identify = identify;
		checkDB();
	}

	public RetrieveAttributes getRetrieveAttributes() {
		return ra;
	}

	public void setRetrieveAttributes(RetrieveAttributes ra) {
		this.ra = ra;
	}

	public String getIdentify() {
		return identify;
	}

	public void setIdentify(String identify) {
		this.identify = identify;
	}

	public void checkDB() {
		// Frame 0 of a new Throwable is the current method, so its name is logged.
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		// The database file is rootPath/objectRepositoryName.db.
		// It is generated only when that file is absent, so an existing file is reused as it is.
		File dbFile = new File(PropertiesManager.rootPath + "/" + PropertiesManager.objectRepositoryName + ".db");
		if (!dbFile.exists()) {
			DAOCommon.generateDB();
		}
	}

	/**
	 * Main method of this class
	 * 
	 * @param el - webElement
	 */
	public boolean updateObjectGoldenMaster(final WebElement el, final SearchContext context) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> WebElement, SearchContext");
		// The attributes are recaptured on every call, replacing any previous ra.
		ra = new RetrieveAttributes(context, el, identify);
		ra.getNearBy().getFullScreenshot(context);
		ra.readAttributes(true);
		boolean same = compareAttributes(ra);
		log.info("Saving new version in GoldenMaster");
		// A new version is stored only when the comparison found a difference. The returned flag
		// is true when nothing changed and nothing was saved.
		if (!same) {
			GoldenMaster gmNew = new GoldenMaster(ra, identify);
			// When the stored count has reached maxObjectVersions, the oldest version is dropped
			// before the insert, so the count stays at the cap. For example, with a maximum of 5
			// and 5 stored, one is deleted and one is added, leaving 5. parseInt throws if the
			// property is not an integer.
			if (DAOObjectVersions.getTotalVersions(identify) >= Integer.parseInt(PropertiesManager.maxObjectVersions))
				DAOObjectVersions.deleteFirstVersion(identify);
			// This must run before sendImagesToDataBase. That method reads the latest version
			// number to tag the image blobs, so reversing the calls would attach the new images to
			// the previous version.
			gmNew.insertVersionObject();
			gmNew.sendImagesToDataBase();
			// GMFiles holds the images pulled from the golden master for comparison. It is cleared
			// once the new version is stored.
			CommonUtil.removeTempFiles(PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles);
			log.info("Golden master have been updated");
		} else
			log.info("Golden master not updated");
		return same;
	}

	/**
	 * Compare all attributes and images with the same element in golden master If,
	 * images and attributes are equals then a new version will be not save in
	 * golden master
	 * 
	 * @param ra - RetrieveAttributes which contains the attributes and images to
	 *             compare
	 * @return - true if two changes compared are equals and false if there is
	 *         differences
	 */
	private Boolean compareAttributes(final RetrieveAttributes ra) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> RetrieveAttributes");
		Boolean same = true;
		List<String> newAttributes;
		List<String> dbAttributes;

		// Comparing attributes
		newAttributes = ra.getAttributeList().toListAttributes();
		dbAttributes = DAOObjectVersions.selectAllAttributeFromObjectVersions(identify, newAttributes.size());
		for (int i = 0; i < dbAttributes.size(); i++) {
			// Attributes are compared by position with string equality. A mismatch clears the
			// flag, but the loop continues.
			if (!dbAttributes.get(i).equals(newAttributes.get(i))) {
				same = false;
			}
		}
		// Images are compared only when every attribute matched.
		if (same) {
			// comparing images: nearby1, nearby2, nearby3, nearby4, nearby5, nearby6,
			// nearby7, nearby8, nearby9
			List<File> gmAttrImgs = getImagesFromGoldenMaster(identify);
			List<File> elementImgs = getAllImages();
			NearBy nb = new NearBy();
			for (int i = 0; i < gmAttrImgs.size(); i++) {
				// Pairs are matched by index, so NEARBY_IMG1..9 from the golden master line up
				// with getNearbyImg1..9 in getAllImages.
				if (!nb.compareImages(gmAttrImgs.get(i), elementImgs.get(i))) {
					same = false;
				}
			}
			if (same) {
				log.debug("Attributes and images are the same");
			} else {
				log.debug("Attributes or images are not all the same");
			}
		}
		return same;
	}

	/**
	 * Compare all attributes except images with the same element in golden master
	 * If, images and attributes are equals then a new version will be not save in golden master
	 * 
	 * @param ra - RetrieveAttributes which contains the attributes to compare
	 * @return - true if two changes compared are equals and false if there is differences
	 */
	public Boolean compareAttributesWithoutImage(final RetrieveAttributes ra) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> RetrieveAttributes");
		Boolean same = true;
		List<String> newAttributes;
		List<String> dbAttributes;

		// Comparing attributes except images
		newAttributes = ra.getAttributeList().toListAttributes();
		dbAttributes = DAOObjectVersions.selectAllAttributeFromObjectVersions(identify, newAttributes.size());
		// The last NUM_POS_IMAGES_EXT (4) entries of the database list are left out. With 20
		// stored entries, indexes 0 to 15 are compared.
		for (int i = 0; i < dbAttributes.size() - NUM_POS_IMAGES_EXT; i++) {
			if (!dbAttributes.get(i).equals(newAttributes.get(i))) {
				same = false;
			}
		}
		if (same) {
			log.debug("Attributes are the same");
		} else {
			log.debug("Attributes are not all the same");
		}
		return same;
	}

	public void save() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		try {
			String version = DAOObjectVersions.selectVersionFromObjectsVersion(identify);
			// Version 0 means the object has no row yet, so the attributes are inserted as version
			// "1". Images are saved in either case, and any exception is logged and not rethrown.
			if (Integer.valueOf(version) == 0) { // Insert the first version
				List<String> allAttributesWithVersion = getAllAttributes(identify, "1");
				DAOObjectVersions.insertIntoObjectsVersions(allAttributesWithVersion);
			}
			sendImagesToDataBase();
			log.info("New version in GoldenMaster was saved");
		} catch (Exception e) {
			log.error("Attributes can't be saved");
			log.debug(CommonUtil.getStackTraceException(e));
		}
	}

	/**
	 * Insert into GM the last attributes
	 */
	public void insertVersionObject() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		String version = DAOObjectVersions.selectVersionFromObjectsVersion(identify);
		// Only an object that already has a version gets a new one: version "3" becomes "4". A
		// version of 0 inserts nothing here, so the first version has to come from save().
		if (Integer.valueOf(version) != 0) {
			int sumVersion = Integer.valueOf(version) + 1;
			List<String> allAttributesWithVersion = getAllAttributes(identify, String.valueOf(sumVersion));
			DAOObjectVersions.insertIntoObjectsVersions(allAttributesWithVersion);
		}
	}

	/**
	 * Save in the golden master all the images used to define the object in the
	 * current version
	 */
	public void sendImagesToDataBase() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		String version = DAOObjectVersions.selectVersionFromObjectsVersion(identify);
		saveImages(PropertiesManager.OBJECTSVERSIONS, version);
		// The temp folder is emptied after the upload, so the next capture does not pick up
		// leftover files.
		CommonUtil.removeTempFiles(PropertiesManager.rootPath + "/" + PropertiesManager.tempDir);
	}
	
	/**
	 * Save images from temp folder to OBJECTSVERSIONS table.
	 * 
	 * @param table
	 * @param version
	 */
	private void saveImages(String table, String version) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> table=" + table + ", version=" + version);
		File tempDir = new File(PropertiesManager.rootPath + "/" + PropertiesManager.tempDir);
		if (tempDir.isDirectory()) {
			String[] files = tempDir.list();
			if (files.length > 0) {
				for (String file : files) {
					if (!file.contains("SCREENSHOT")) {
						// Files whose name contains "SCREENSHOT" are skipped. The attribute name
						// is the file name without its last four characters, so ABC.png becomes
						// ABC.
						String attribute = file.substring(0, file.length() - 4);
						DAOCommon.insertBlob(table, identify, attribute, tempDir.getAbsolutePath() + "/" + file, version);
					}
				}
			}
		}
	}

	/**
	 * Get the object model of the element
	 * 
	 * @param identify
	 * 
	 * @return the object model file
	 */
	public File getObjectModel(String identify) {
		log.debug(
				new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify);
		return DAOObjectModels.selectFromObjectModels(identify);
	}
	
	/**
	 * This method return all attributes of this element
	 * 
	 * @param version
	 * 
	 * @return allAttributes - It is a list <String> will all the attributes of this element + identify (list<String>)
	 */
	public List<String> getAllAttributes(final String identify, final String version) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify + ", version=" + version);
		ArrayList<String> attributes = new ArrayList<>();
		// Layout: with an identify and no version it is [identify, attributes...]; with both it is
		// [identify, version, attributes...]; otherwise it holds the attributes only. ra must be
		// set beforehand.
		if (!identify.isEmpty() && version.isEmpty()) {
			attributes.add(!identify.isEmpty() ? identify : "");
			attributes.addAll(1, ra.getAttributeList().toListAttributes());
		} else if (!identify.isEmpty() && !version.isEmpty()) {
			attributes.add(!identify.isEmpty() ? identify : "");
			attributes.add(!version.isEmpty() ? version : "");
			attributes.addAll(2, ra.getAttributeList().toListAttributes());
		} else {
			attributes.addAll(0, ra.getAttributeList().toListAttributes());
		}
		return attributes;
	}
	
	/**
	 * Validate if the element is in objectsVersion table
	 * 
	 * @param identify
	 * 
	 * @return isExistVersion(boolean)
	 */
	public boolean existVersion(String identify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify);
		return DAOCommon.existSelectedRowInTable(identify, PropertiesManager.OBJECTSVERSIONS);
	}
	
	/**
	 * Validate if the object model is in objectModels table
	 * 
	 * @param identify
	 * 
	 * @return isExistDataModel(boolean)
	 */
	public boolean existDataModel(String identify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify);
		return DAOCommon.existSelectedRowInTable(identify, PropertiesManager.OBJECTMODELS);
	}
	
	/**
	 * Validate if the weights of the element are in weightsObject table
	 * 
	 * @param identify
	 * 
	 * @return isExistWeightsObject(boolean)
	 */
	public boolean existWeightsObject(String identify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify);
		return DAOCommon.existSelectedRowInTable(identify, PropertiesManager.WEIGHTSOBJECT);
	}
	
	/**
	 * Get all the attributes from object versions by the last it version
	 * 
	 * @param identify
	 * 
	 * @return attributes (list of string)
	 */
	public List<String> getAttributesFromGoldenMaster(String identify) {
		log.debug(
				new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify);
		// The number of attributes requested comes from a fresh AttributesList.
		List<String> attributes = DAOObjectVersions.selectAllAttributeFromObjectVersions(identify, new AttributesList().getNumberOfAttributes());
		return attributes;
	}

	/**
	 * Get images from directory "GMFiles" based on the identifier of the UI object
	 * 
	 * @param identify
	 * @return imgs List of image file
	 */
	public List<File> getImagesFromGoldenMaster(String identify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify);
		List<File> imgs = new ArrayList<>();
		for (int i = 1; i <= 9; i++) {
			imgs.add(DAOObjectVersions.selectImageByVersion(identify, PropertiesManager.NEARBY_IMG + i,
					PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + "Image" + i + ".png", ""));
		}
		return imgs;
	}
	
	/**
	 * Get images from directory "GMFiles" based on the identifier of the UI object and the table object version the correct version
	 * 
	 * @param version
	 * @return imgs List of image file
	 */
	public List<File> getImagesFromObjectVersionsByVersion(String version) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> version=" + version);
		List<File> imgs = new ArrayList<>();
		for (int i = 1; i <= 9; i++) {
			// The version is part of the file name, so images of different versions do not
			// overwrite each other in GMFiles.
			imgs.add(DAOObjectVersions.selectImageByVersion(identify, PropertiesManager.NEARBY_IMG + i,
					PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + "Image" + i + "_V" + version + ".png", version));
		}
		return imgs;
	}

	/**
	 * Get all images from RetrieveAttributes
	 * 
	 * @return images (list<File>)
	 */
	public List<File> getAllImages() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		List<File> images = new ArrayList<>();
		// The order must stay 1 to 9, because compareAttributes pairs these files by index with
		// the golden master images.
		images.add(new File(ra.getNearBy().getNearbyImg1()));
		images.add(new File(ra.getNearBy().getNearbyImg2()));
		images.add(new File(ra.getNearBy().getNearbyImg3()));
		images.add(new File(ra.getNearBy().getNearbyImg4()));
		images.add(new File(ra.getNearBy().getNearbyImg5()));
		images.add(new File(ra.getNearBy().getNearbyImg6()));
		images.add(new File(ra.getNearBy().getNearbyImg7()));
		images.add(new File(ra.getNearBy().getNearbyImg8()));
		images.add(new File(ra.getNearBy().getNearbyImg9()));
		return images;
	}
	
	public void saveModel(String identify, String path) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify + ", path=" + path);
		DAOObjectModels.insertToObjectModels(identify, path);
	}

	/**
	 * Get the last version from objectsVersion table
	 * 
	 * @return version (String)
	 */
	public String getLastVersion(String identify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify);
		return DAOObjectVersions.selectVersionFromObjectsVersion(identify);
	}
	
	public String getLastAttributeVersion(String identify, String attribute) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify + ", attribute=" + attribute);
		// These locator types are stored under the column of the attribute they search.
		String column = attribute.equals("CLASSNAME") ? "CLASS"
				: attribute.equals("TAGNAME") ? "TAG" : attribute.equals("PARTIALLINKTEXT") ? "LINKTEXT" : attribute;
		return DAOObjectVersions.selectAttributeFromObjectVersions(identify, column);
	}
	
	/**
	 * Insert new object into weightsObject table
	 * 
	 * @param objectType
	 * @param identify
	 */
	public void initWeights(String objectType, String identify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> objectType=" + objectType + ", identify=" + identify);
		// objectType is upper-cased for both lookup and insert. A null result means no standard
		// weights exist, so defaults are created and read again before use.
		List<Float> weights = DAOStandardWeights.selectAllWeightsFromStandardWeights(objectType.toUpperCase());
		if (weights == null) {
			log.info("This element has no weights assigned in the STANDARDWEIGHTS table, the default weights will be created.");
			DAOStandardWeights.insertIntoStandardWeights(objectType.toUpperCase());
			weights = DAOStandardWeights.selectAllWeightsFromStandardWeights(objectType.toUpperCase());
		}
		DAOWeightsObject.insertIntoWeightsObject(weights, identify);
	}
	
	/**
	 * Get all similar Tags like the tag sent by parameter
	 * 
	 * @param tag
	 * 
	 * @return tags (List<String>)
	 */
	public List<String> getAllSimilarTagsFromEnumeralTags(String tag) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> tag=" + tag);
		return DAOEnumeralTags.getSimilarTags(tag);
	}

}
