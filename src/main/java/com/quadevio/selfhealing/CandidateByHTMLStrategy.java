/*
 * Recovers a web element whose stored locator no longer matches by choosing one replacement from
 * the elements on the current page. Candidates come from the page source parsed with jsoup:
 * elements whose tag is similar to the stored tag, mapped back to live WebElements by their
 * position within each tag, or every page element when no such tag is present. Each candidate
 * becomes an AV string that compares its attributes and images with the golden master, and the
 * configured engine, XGBoost or Hamming, scores those strings. Without a model or weights,
 * attended mode lets the user pick instead; the chosen element is then written back to the golden
 * master and the engine is retrained.
 */
package com.quadevio.selfhealing;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.attributes.NearBy;
import com.quadevio.attributes.RetrieveAttributes;
import com.quadevio.dao.DAOCommon;
import com.quadevio.dao.DAOObjectVersions;
import com.quadevio.exception.NotModelException;
import com.quadevio.exception.ObjectDontExistException;
import com.quadevio.goldenmaster.GoldenMaster;
import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;
import com.garrebex.aiengine.HammingStrategy;
import com.garrebex.aiengine.XGBoostStrategy;
import com.garrebex.attendedmode.AttendedMode;
import com.garrebex.selfhealing.SelfHealingClassifier;
import com.garrebex.selfhealing.SelfHealingTrainer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Location strategy that ignores the stored locator and rebuilds the element from page HTML,
 * returning at most one element.
 */
public class CandidateByHTMLStrategy implements ILocationStrategy {
	
/**
 * Shared by the static helpers as well as the instance methods, so it must stay static.
 */
private static final Logger log = LogCommon.getLogger(CandidateByHTMLStrategy.class.getName());

	@Override
	public List<WebElement> find(String identify, SearchContext context) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify + ", SearchContext, List<WebElement>");
		// Delegates entirely, so callers of find get the same empty-list-on-failure behaviour as
		// findElementsFromHtml.
		return findElementsFromHtml(identify, context);
	}
	
	/**
	 * MAIN AI
	 * @param identify
	 * @param context
	 * @return
	 */
	public List<WebElement> findElementsFromHtml(String identify, SearchContext context) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify + ", SearchContext");
		
		// Result list: stays empty when any step throws, otherwise holds exactly the one chosen
		// element, which is null when attended mode reports that the object does not exist.
		List<WebElement> objFromLocator = new ArrayList<WebElement>();
		HashMap<WebElement, Double> objCandidates = new HashMap<WebElement, Double>();
		GoldenMaster gm = new GoldenMaster(identify);
		WebElement finalObj = null;
		
		try {
			
			log.info("Checking if only tags or equivalent tags are the only candidate");
			// Candidates are the map keys; the Double values are filled with 0.0 here and are not
			// read in this class.
			objCandidates = generateObjectCandidates(identify, context);
			
			// Engine names are compared ignoring case, so "xgboost" and "XGBOOST" both select
			// XGBoost; any other value falls through to Hamming.
			if (PropertiesManager.aiEngine.equalsIgnoreCase(PropertiesManager.XGBOOST)) {
				
				log.info("Using XGBoost AI selected in config.properties");
				finalObj = doXGboost(objCandidates, gm, identify, context);
				
			} else if (PropertiesManager.aiEngine.equalsIgnoreCase(PropertiesManager.HAMMING)) {
				
				log.info("Using Hamming AI selected in config.properties");
				finalObj = doHamming(objCandidates, gm, identify, context);
				
			} else {
				
				// If no option is set, default is 'Hamming'
				log.warn("GMAIEngine attribute value is invalid");
				log.info("Can't identify AIengine in config.properties, using default aiEngine => Hamming mode");
				finalObj = doHamming(objCandidates, gm, identify, context);
				
			}
			
			// Reached only when the chosen engine returned without throwing.
			objFromLocator.add(finalObj);
			
		} catch (NotModelException e) {
			
			// A missing model or missing weights with attended mode off is expected, so it is
			// logged at debug level and yields an empty list.
			log.debug(CommonUtil.getStackTraceException(e));
			
		} catch (Exception e) {
			
			log.error("Can't find all HTML elements");
			log.debug(CommonUtil.getStackTraceException(e));
			
		}
		
		return objFromLocator;
		
	}
	
	
	/**
	 * XGBoost AI to choose the most accurate element among <i>objCandidates</i> to replace the actual locator 
	 * @param objCandidates
	 * @param gm
	 * @param identify
	 * @param context
	 * @return Element from the page or the new GoldenMaster object
	 * @throws NotModelException 
	 */
	public WebElement doXGboost(HashMap<WebElement, Double> objCandidates, GoldenMaster gm, String identify, SearchContext context) throws NotModelException {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> HashMap<WebElement, String>, identify=" + identify + ", GoldenMaster, SearchContext");
		
		WebElement obj = null;

		// Without a stored data model the classifier cannot score, so the element must come from
		// the user, which needs attended mode ON.
		if (!gm.existDataModel(identify)) {
			
			log.info("DateModel doesn't exist");
			if (!PropertiesManager.attendedMode.equalsIgnoreCase(PropertiesManager.ON)) {
				
				log.info("Attended mode OFF");
				throw new NotModelException("Selfheling needs a DataModel for using XGBoost strategy");
				
			}
			
			log.info("Attended mode ON");
			obj = callAttendedMode(objCandidates, context, identify);
			// The golden master is updated before training so the trainer learns from the newly
			// chosen element.
			gm.updateObjectGoldenMaster(obj, context);
			SelfHealingTrainer sht = new SelfHealingTrainer(new XGBoostStrategy(identify));
			sht.engineTraining(PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.mutators, PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.dataModel);
			log.info("Return WebElement\n");
			
		} else {
			
			log.info("DataModel exists");
			
			String fileName = PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.dataModel;
			// The stored model blob is written to the same data model path that getMaxScoring
			// reads next, so this export must happen first.
			DAOCommon.exportBlob(PropertiesManager.OBJECTMODELS, identify, PropertiesManager.MODEL, fileName);
			
			log.info("Iterating candidate WebElements");
			SelfHealingClassifier sh = new SelfHealingClassifier(context, identify, new XGBoostStrategy(identify));
			// Candidates are converted to AV strings first; the classifier returns the
			// highest-scoring element among them.
			obj = sh.getMaxScoring(getAVFormatFromElementList(objCandidates, context, identify), PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.dataModel);
			// After classification the golden master and the training files both reflect the newly
			// selected element.
			gm.updateObjectGoldenMaster(obj, context);
			
			if (PropertiesManager.attendedMode.equalsIgnoreCase(PropertiesManager.ON)) {
				
				SelfHealingTrainer sht = new SelfHealingTrainer(new XGBoostStrategy(identify));
				sht.engineTraining(PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.mutators, PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.dataModel);
				
			} else {
				
				SelfHealingTrainer sht = new SelfHealingTrainer(new XGBoostStrategy(identify));
				sht.engineTraining(PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.mutators, PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.dataModel);
				
			}
			
			log.info("Return WebElement\n");
			
		}
		
		return obj;
		
	}
	
	
	/**
	 * Hamming AI
	 * @param objCandidates
	 * @param gm
	 * @param identify
	 * @param context
	 * @return Element from the page or the new GoldenMaster object
	 * @throws NotModelException 
	 */
	public WebElement doHamming(HashMap<WebElement, Double> objCandidates, GoldenMaster gm, String identify, SearchContext context) throws NotModelException {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> HashMap<WebElement, String>, GoldenMaster, identify=" + identify + ", SearchContext");
		
		WebElement obj = null;
		
		// Mirrors doXGboost, but the prerequisite is stored weights for this object rather than a
		// data model.
		if (!gm.existWeightsObject(identify)) {
			
			log.info("Weights are not initialized");
			if (!PropertiesManager.attendedMode.equalsIgnoreCase(PropertiesManager.ON)) {
				
				throw new NotModelException("Selfhealing needs all weights inicializated for using Hamming strategy");
				
			}
			
			obj = callAttendedMode(objCandidates, context, identify);
			gm.updateObjectGoldenMaster(obj, context);
			SelfHealingTrainer sht = new SelfHealingTrainer(new HammingStrategy(identify));
			// Hamming training takes no file paths, unlike the XGBoost trainer.
			sht.engineTraining();
			log.info("Return WebElement\n");
			
		} else {
			
			log.info("Weights are already initialized");
			
			SelfHealingClassifier sh = new SelfHealingClassifier(context, identify, new HammingStrategy(identify));
			log.info("Iterating candidate WebElements");
			// The data model path is still passed, even though the Hamming branch never exports a
			// blob into it.
			obj = sh.getMaxScoring(getAVFormatFromElementList(objCandidates, context, identify), PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.dataModel);
			gm.updateObjectGoldenMaster(obj, context);
			
			if (PropertiesManager.attendedMode.equalsIgnoreCase(PropertiesManager.ON)) {
				
				SelfHealingTrainer sht = new SelfHealingTrainer(new HammingStrategy(identify));
				sht.engineTraining();
				
			} else {
				
				SelfHealingTrainer sht = new SelfHealingTrainer(new HammingStrategy(identify));
				sht.engineTraining();
				
			}
			
			log.info("Return WebElement\n");
			
		}
		
		return obj;
		
	}
	
	
	/**
	 * Check if current element is only tag if it has not any text or image or get all elements attached to that label
	 * Then, all elements that are tags will be candidates instead of all HTML page elements 
	 * @param identify
	 * @param context
	 * @return
	 */
	public HashMap<WebElement, Double> generateObjectCandidates(String identify, SearchContext context) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify + ", SearchContext");
		
		String html = "";
		HashMap<WebElement, Double> currentObject = new HashMap<WebElement, Double>();
		
		/**
		 * It cannot be WebElement object because at that point, the static element is not locatabale, it can be not visible, or an array of elements
		 * Only driver can be used
		 */
		WebDriver driver = CommonUtil.getDriver(context);
		// Full page source is used because the stored element may no longer be locatable, hidden,
		// or a group of elements.
		html = driver.getPageSource();
			
		try {
			
			// Calling for jsoup as for HTML parser
			
			Document doc = Jsoup.parse(html);
			// The tag recorded for this object in its stored versions decides which tag family to
			// search for.
			String tagName = DAOObjectVersions.selectAttributeFromObjectVersions(identify, PropertiesManager.TAG);
			Elements elements = getElements(doc, tagName);

			// Narrowing to similar tags shrinks the candidate set; only a page with none of those
			// tags falls back to every element.
			if (elements.size() > 0) {
				
				log.info("Only tags labels would be candidate");
				currentObject = setAllElementsByTags(identify, elements, context);
				
			} else {
				
				log.info("All HTML labels are candidate");
				log.info("Getting all HTML elements");
				currentObject = CommonUtil.getAllHTMLElementsWithoutAVFormat(context);
				
			}
			
		} catch (Exception e) {
			
			// On failure the map returned is whatever was assigned before the exception, usually
			// empty.
			log.error("Object can't be located, please check the test manually");
			log.debug(CommonUtil.getStackTraceException(e));
			
		}
		
		return currentObject;
		
	}
	
	
	/**
	 * @param identify
	 * @param elements
	 * @param context
	 * @return
	 */
	public HashMap<WebElement, Double> setAllElementsByTags(String identify, Elements elements, SearchContext context) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify + ", Elements, SearchContext");
		
		WebDriver driver = CommonUtil.getDriver(context);
		// Tracks the current tag group; relies on getElements returning elements grouped tag by
		// tag.
		String tag = elements.get(0).tagName();
		int elementPosition = 0;
		HashMap<WebElement, Double> totalElements = new HashMap<WebElement, Double>();
		
		log.info("Getting all tags elements, total => " + elements.size());
		
		// Maps each jsoup element to a live WebElement by its index within its tag. Example: for
		// [input, input, select] the indices used are input 0, input 1, then select 0 after the
		// reset.
		for (int pos = 0; pos < elements.size(); pos++) {
			
			try {
				
				WebElement object = null;
				
				// Resets the per-tag index when a new tag group starts, which only works because
				// elements of one tag are contiguous.
				if (!tag.equals(elements.get(pos).tagName())) {
					
					elementPosition = 0;
					tag = elements.get(pos).tagName();
					
				}
				
				if (driver != null) {
					
					// Assumes the driver returns elements of a tag in the same document order that
					// jsoup parsed them. Built directly so the rewritten By.tagName factory is not used.
					object = driver.findElements(new By.ByTagName(tag)).get(elementPosition);	
					elementPosition ++;
					
				}
				
				// A duplicate WebElement key simply overwrites the earlier entry, so each live
				// element appears once.
				totalElements.put(object,0.0);
			
				int numElement = pos + 1;
				// Temporary files are cleared after every candidate, so nothing written there
				// survives from one element to the next.
				CommonUtil.removeTempFiles(PropertiesManager.rootPath + "/" + PropertiesManager.tempDir);
				log.debug(tag + " obteined");
				log.info("Element " + numElement + " candidate to be selected");
				
			} catch (Exception e) {
				
				int numElement = pos + 1;
				log.error("This element " + numElement + " cant be cast to WebElement");
				log.debug(CommonUtil.getStackTraceException(e));
				
			}
	
		}
		
		return totalElements;
		
	}
	
	
	/**
	 * Generates the AV string format to the classifier compares all element candidates
	 * @param list
	 * @param context
	 * @param identify
	 * @return
	 */
	public HashMap<WebElement, String> getAVFormatFromElementList(HashMap<WebElement, Double> list, SearchContext context, String identify) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> HashMap<WebElement, String>, SearchContext, identify=" + identify);
		
		int element = 1;
		// One golden master instance is reused for all candidates: its stored attributes and
		// images are read once, then setRetrieveAttributes swaps in each candidate in turn.
		GoldenMaster gm = new GoldenMaster(identify);
		List<String> gmAttr = gm.getAttributesFromGoldenMaster(identify);
		List<File> gmAttrImgs = gm.getImagesFromGoldenMaster(identify);
		NearBy nb = new NearBy();
		// The full screenshot is taken once before any candidate's attributes are read.
		nb.getFullScreenshot(context);
		HashMap<WebElement, String> listWithValue = new HashMap<WebElement, String>();
		// HashMap iteration order is unspecified, so the element numbers in the logs do not follow
		// page order.
		Iterator<Map.Entry<WebElement, Double>> it = list.entrySet().iterator();
		
		while (it.hasNext()) {
			
			try {
				
				Map.Entry<WebElement, Double> e = it.next();
				WebElement obj = e.getKey();
				RetrieveAttributes ra = new RetrieveAttributes(context, obj, identify);
				ra.readAttributes(true);
				gm.setRetrieveAttributes(ra);
				// Returns the current candidate's attributes, which must line up index by index
				// with gmAttr for generateAVFormat.
				List<String> elementAttr = gm.getAllAttributes("", "");
				List<File> elementImgs = gm.getAllImages();
				log.info("Creating element " + element + " AV string format");
				String av = generateAVFormat(gmAttr, gmAttrImgs, elementAttr, elementImgs);
				log.info("AV have been generated");
				listWithValue.put(obj, av);
			
			} catch(Exception ex) {
				
				log.error("Can't generate AV string format of element " + element);
				log.debug(CommonUtil.getStackTraceException(ex));
				
			}
			
			// Incremented on success and failure alike, so log numbers stay tied to iteration
			// position.
			element++;
			
		}
		
		return listWithValue;
		
	}
	
	/**
	 * Generates the AV string format, allows compare all elements attributes with current and stored objects.
	 * @param gmAttr
	 * @param gmAttrImgs
	 * @param actualObjAttr
	 * @param objImages
	 * @return
	 */
	public static String generateAVFormat(List<String> gmAttr, List<File> gmAttrImgs, List<String> actualObjAttr, List<File> objImages) { 
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> List<String>, List<File>, List<String>");
		
		// Builds comma-separated "index:value" pairs numbered from 1: attributes first, then
		// images continuing the count. Example: gmAttr ["a","b"], actual ["a",""], one image
		// missing on both sides gives "1:1,2:0,3:1".
		StringBuilder cad = new StringBuilder();
		int total = 1;

		// actualObjAttr must be at least as long as gmAttr, because it is indexed by gmAttr's
		// positions.
		for (int i = 0; i < gmAttr.size(); i++) {
			
			// An empty current value scores 0 without comparing, even when the stored value is
			// also empty.
			if (actualObjAttr.get(i).isEmpty()) {
				
				cad.append((i + 1) + ":0,");
				
			} else {
				
				cad.append(compareAttributes(gmAttr, actualObjAttr, i));
				
			}
			
			// After this loop total equals gmAttr.size() + 1, the first image index.
			total ++;
			
		}
		
		// The loop runs over the candidate's images, so gmAttrImgs must have at least as many
		// entries.
		for (int i = 0; i < objImages.size(); i++) {
			   
			// No stored image for this slot scores 0.
			if (gmAttrImgs.get(i) == null) {
				
				cad.append(total + ":0,");
				
			} else if (!objImages.get(i).exists() && !gmAttrImgs.get(i).exists()) {
				
				cad.append(total + ":1,");
				
			} else {
				
				NearBy nb = new NearBy();
				// NearBy produces the "index:value," pair itself for images that need a real
				// comparison.
				cad.append(nb.compareImagesToAV(gmAttrImgs.get(i), objImages.get(i), total));
				
			}
			
			total ++;
			
		}
		
		// Removes the trailing comma; at least one pair must have been appended, otherwise the
		// delete start index is -1.
		cad.delete(cad.length() - 1, cad.length());
		String av = cad.toString();
		log.debug(av);
		
		return av;
		
	}
	
	
	public static String compareAttributes(List<String> gmAttr, List<String> actualObjAttr, int pos) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> List<String>, List<String>, position=" + pos);
		
		String compare = "";
		
		// Exact, case-sensitive equality. Example: pos 0 with equal values gives "1:1,", with
		// different values "1:0,".
		if (gmAttr.get(pos).equals(actualObjAttr.get(pos))) {
			
			compare = String.valueOf(pos + 1) + ":1,";
			
		} else {
			
			compare = String.valueOf(pos + 1) + ":0,";
			
		}
		
		return compare;
		
	}
	
	
	/**
	 * All tags elements from the page
	 * @param doc
	 * @param tagName
	 * @return
	 */
	public static Elements getElements(Document doc, String tagName) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> Document, tagName=" + tagName);
		
		// An empty identifier is enough here because only the tag lookup is used.
		GoldenMaster gm = new GoldenMaster("");
		Elements el = new Elements();
		// The stored tag expands to a list of equivalent tags, so a changed but similar tag still
		// produces candidates.
		List<String> tags = gm.getAllSimilarTagsFromEnumeralTags(tagName);
		
		// Elements are appended one tag after another, keeping each tag's elements contiguous and
		// in document order, which setAllElementsByTags depends on.
		for (int i = 0; i < tags.size(); i++) {
			
			Elements element = doc.getElementsByTag(tags.get(i));
			
			for (int j = 0; j < element.size(); j++) {
				
				el.add(element.get(j));	
				
			}
			
		}
		
		return el;
		
	}
	
	
	/**
	 * Calls 'Attended mode' for requesting user which is the object when web element is empty or showing all possible features for the self healing AI done
	 * @param list
	 * @param context
	 * @param identify
	 * @return
	 */
	public static WebElement callAttendedMode(HashMap<WebElement, Double> list, SearchContext context, String identify) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> HashMap<WebElement, String>, SearchContext, identify=" + identify);
		
		AttendedMode am = new AttendedMode(list, context, identify);
		
		try {
			
			// The user chooses one element from the candidate map.
			return am.requestObjectFromUserResponse();
			
		} catch (ObjectDontExistException e) {
			
			log.debug(CommonUtil.getStackTraceException(e));
			// Null here flows back to the engine methods, which still pass it to
			// updateObjectGoldenMaster and return it.
			return null;
			
		}	
		
	}
	
}
