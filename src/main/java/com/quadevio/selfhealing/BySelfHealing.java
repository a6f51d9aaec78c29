package com.quadevio.selfhealing;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.attributes.RetrieveAttributes;
import com.quadevio.exception.TestNotRunCorrectlyException;
import com.quadevio.goldenmaster.GoldenMaster;
import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;
import com.garrebex.aiengine.HammingStrategy;
import com.garrebex.aiengine.XGBoostStrategy;
import com.garrebex.scriptmodifier.ScriptModifier;
import com.garrebex.selfhealing.SelfHealingTrainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * A Selenium By that remembers each located element in a GoldenMaster keyed by caller and locator.
 * When the locator stops matching, it tries to recover the element and rewrites the calling test
 * script.
 */
public class BySelfHealing extends By {

	private static final Logger log = LogCommon.getLogger(BySelfHealing.class.getName());

	private String locator;
	private String typeLocator;
	private String identify;
	private List<WebElement> objFromLocator;
	private String callerClass;
	private int callerLineNumber;
	private String callerMethod;
	private String dirCompilation;

	public BySelfHealing(String loc, String typeLoc) {
		this.locator = loc;
		this.typeLocator = typeLoc;
		// Properties are read again every time a locator is built.
		PropertiesManager.readProperties();
	}

	private void createIdentify(SearchContext context) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext");

		// We create the identifier, we know the class that calls it and the
		// method
		int total = new Throwable().getStackTrace().length;
		// total - 1 is the bottom-most frame; it stands for the caller only when no frame below
		// qualifies.
		this.callerMethod = new Throwable().getStackTrace()[total - 1].getMethodName();
		this.callerLineNumber = new Throwable().getStackTrace()[total - 1].getLineNumber();

		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();

		// The caller is the nearest frame that is neither this class nor Selenium's or the JDK's
		// (a driver, a wait, a page factory proxy or reflection), so each test method and line
		// that runs a locator gets its own identifier.
		for (int i = 1; i < stElements.length; i++) {
			StackTraceElement ste = stElements[i];
			this.callerClass = ste.getClassName();
			if (!ste.getClassName().equals(BySelfHealing.class.getName())
					&& !ste.getClassName().matches("(java|javax|jdk|sun|com\\.sun|org\\.openqa\\.selenium)\\..*")) {
				this.callerMethod = ste.getMethodName();
				this.callerLineNumber = ste.getLineNumber();
				break;
			}
		}

		try {
			Class<?> c = Class.forName(callerClass);
			// If the class cannot be loaded, dirCompilation keeps whatever value it had before.
			this.dirCompilation = c.getProtectionDomain().getCodeSource().getLocation().getPath();
		} catch (ClassNotFoundException e) {
			log.debug(CommonUtil.getStackTraceException(e));
		}

		// The parts are joined with no separator. Caller class com.x.LoginTest, method testLogin,
		// type ID and locator user give com.x.LoginTesttestLoginIDuser. Every GoldenMaster lookup
		// uses this key.
		this.identify = callerClass + callerMethod + typeLocator + locator;
		log.debug("The identifier has been created => " + this.identify);
	}

	private void findDirectories() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		// Check directories
		if (!CommonUtil.findDirectory(PropertiesManager.rootPath))
			CommonUtil.createDirectory(PropertiesManager.rootPath);
		if (!CommonUtil.findDirectory(PropertiesManager.rootPath + "/" + PropertiesManager.tempDir))
			CommonUtil.createDirectory(PropertiesManager.rootPath + "/" + PropertiesManager.tempDir);
		if (!CommonUtil.findDirectory(PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles))
			CommonUtil.createDirectory(PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles);
	}

	@Override
	public List<WebElement> findElements(SearchContext context) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext");
		log.info("Trying to locate WebElement using => " + typeLocator + ": " + locator);
		// The list is reset on every call. The result is only what this call's branches put in it.
		this.objFromLocator = new ArrayList<>();

		// The identifier must exist before any GoldenMaster access in the branches below.
		createIdentify(context);
		findDirectories();

		try {
			checkIfElementIsLocated(context);

		} catch (NoSuchElementException e) {
			// The recovery branch runs only when a NoSuchElementException escapes the direct
			// lookup.
			try {
				checkIfElementIsNotLocated(context);
			} catch (TestNotRunCorrectlyException e1) {
				// TestNotRunCorrectlyException is swallowed here. The caller then gets whatever
				// list objFromLocator holds, possibly empty.
				log.debug(CommonUtil.getStackTraceException(e1));
			}
		}

		// This runs after either branch, so files under GMFiles are removed on every successful
		// call.
		CommonUtil.removeTempFiles(PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles);

		return objFromLocator;
	}

	public void checkIfElementIsLocated(SearchContext context) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext");

		findElementsBySelenium(context, typeLocator, locator);

		log.info("Element is located => Left branch");
		log.info("Searching element in GoldenMaster");
		GoldenMaster gm = new GoldenMaster(identify);
		RetrieveAttributes ra = null;

		// Within the left branch there are 2 possibilities: the user executes this test
		// for the first time or else previously executed

		if (!gm.existVersion(identify)) {
			doLocatedWithoutGoldenMaster(ra, gm, context);
			// Version 1 saved ==> GM

		} else {
			doLocatedWithGoldenMaster(gm, context);
		}

		// Return WebElement
		log.info("Return WebElement\n");
	}

	private void doLocatedWithoutGoldenMaster(RetrieveAttributes ra, GoldenMaster gm, SearchContext context) {
		
		log.info("Element doesn't found in GoldenMaster");
		// The ra argument is ignored and replaced here.
		ra = new RetrieveAttributes(context, objFromLocator.get(0), this.identify);
		// The full screenshot is taken before readAttributes(true), which also reads the image.
		ra.getNearBy().getFullScreenshot(context);
		ra.readAttributes(true); // true because we need image
		gm.setRetrieveAttributes(ra);

		log.info("Saving first version in GoldenMaster");
		gm.save();

		// GoldenMaster ==> AI engine
		// Find out which IA engine was chosen in the config. file to execute the
		// corresponding algorithm
		if (PropertiesManager.aiEngine.equalsIgnoreCase(PropertiesManager.HAMMING)) {
			log.info("Using Hamming AI selected in config.properties");
			SelfHealingTrainer sht = new SelfHealingTrainer(new HammingStrategy(identify));
			sht.engineTraining();
		} else if (PropertiesManager.aiEngine.equalsIgnoreCase(PropertiesManager.XGBOOST)) {
			log.info("Using XGBoost AI selected in config.properties");
			SelfHealingTrainer sht = new SelfHealingTrainer(new XGBoostStrategy(identify));
			sht.engineTraining(
					PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.mutators,
					PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.dataModel);
		} else {
			// We will perform the HAMMING algorithm due to the chosen algorithm does not
			// exist
			log.warn("SHAIEngine attribute value is invalid");
			log.info("Can't identify AIengine in config.properties, using default aiEngine => Hamming mode");
			SelfHealingTrainer sht = new SelfHealingTrainer(new HammingStrategy(identify));
			sht.engineTraining();
		}
	}

	private void doLocatedWithGoldenMaster(GoldenMaster gm, SearchContext context) {
		log.info("Element found in GoldenMaster");

		// Find out whether the exhaustive mode has been selected to execute the
		// corresponding algorithm
		if (PropertiesManager.exhaustiveLocation.equalsIgnoreCase(PropertiesManager.ON)) {
			log.info("Exhaustive location mode ON");

			ILocationStrategy locSt = new CandidateByHTMLStrategy();
			objFromLocator = locSt.find(identify, context);

			// This has to follow the find above, because the current value and xpath are read from
			// the new objFromLocator.
			ScriptModifier sm = new ScriptModifier(callerClass, callerLineNumber, callerMethod, dirCompilation,
					locator, getCurrentValueByAttribute(context), getCurrentXpath(context));
			sm.updateScript(typeLocator, identify);
		} else {

			// Even if the element is located, we have to check if the attributes changed

			doCompareLastVersion(gm, context);

			// GoldenMaster => AIEngine

			// The engine is only trained when no training data exists yet for the
			// identifier
			// Find out which IA engine was chosen in the config. file to execute the
			// corresponding algorithm
			if (PropertiesManager.aiEngine.equalsIgnoreCase(PropertiesManager.HAMMING)) {
				log.info("Using Hamming AI selected in config.properties");
				// Training runs only if no weights or data model is stored for the identifier yet.
				if (!gm.existWeightsObject(identify)) {
					SelfHealingTrainer sht = new SelfHealingTrainer(new HammingStrategy(identify));
					sht.engineTraining();
				} else
					log.info("Weights are already initiated");
			} else if (PropertiesManager.aiEngine.equalsIgnoreCase(PropertiesManager.XGBOOST)) {
				log.info("Using XGBoost AI selected in config.properties");
				if (!gm.existDataModel(identify)) {
					SelfHealingTrainer sht = new SelfHealingTrainer(new XGBoostStrategy(identify));
					sht.engineTraining(
							PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.mutators,
							PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.dataModel);
				} else
					log.info("DataModel already exists in GoldenMaster");
			} else {
				// We will perform the HAMMING algorithm due to the chosen algorithm does not
				// exist
				log.warn("SHAIEngine attribute value is invalid");
				log.info("Can't identify AIengine in config.properties, using default aiEngine => Hamming mode");
				if (!gm.existWeightsObject(identify)) {
					SelfHealingTrainer sht = new SelfHealingTrainer(new HammingStrategy(identify));
					sht.engineTraining();
				} else
					log.info("Weights are already initiated");
			}
		}
	}

	// Right branch of the diagram for the element using the locator not found
	public void checkIfElementIsNotLocated(SearchContext context) throws TestNotRunCorrectlyException {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext");
		
		log.info("Element is not located => Right branch");
		log.info("Searching element in GoldenMaster");
		GoldenMaster gm = new GoldenMaster(identify);

		if (gm.existVersion(identify)) {
			doNotLocatedWithGoldenMaster(gm, context);

		} else { // Not in GoldenMaster

			doNotLocatedWithoutGoldenMaster(gm, context);
		}
	}

	private void doNotLocatedWithGoldenMaster(GoldenMaster gm, SearchContext context) {
		// Get element from GoldenMaster
		// Query the DB to see if the last version of the element
		// located by the previous locator is [Yes]
		log.info("Element found in GoldenMaster");

		try {
			// We search for the WebElement using the last version of the GoldenMaster
			log.info("Searching WebElement using the latest version of the GoldenMaster");
			// Retry using the value last stored for the same locator type.
			String value = gm.getLastAttributeVersion(identify, typeLocator);
			findElementsBySelenium(context, typeLocator, value);
			log.info("Element is now located");

			// Right branch
			RetrieveAttributes ra = new RetrieveAttributes(context, objFromLocator.get(0), identify);
			ra.readAttributes(false); // false because in this point we don't need image
			gm.setRetrieveAttributes(ra);

			// Comparison between the found WebElement and the last version of the
			// GoldenMaster
			if (!gm.compareAttributesWithoutImage(ra)) {
				// Update the GoldenMaster => Left branch Diagram
				log.info("Located WebElement attributes are not equals to the last version in GoldenMaster");
				gm.updateObjectGoldenMaster(objFromLocator.get(0), context);
			} else
				log.info(
						"Located WebElement have same attributes as the last version in GoldenMaster, GoldenMaster is not updated");

			// The script is rewritten even when the attributes are unchanged. It receives the old
			// locator plus the current value and xpath.
			ScriptModifier sm = new ScriptModifier(callerClass, callerLineNumber, callerMethod, dirCompilation,
					this.locator, getCurrentValueByAttribute(context), getCurrentXpath(context));
			sm.updateScript(typeLocator, identify);
			// SCRIPT TEST DEPENDING ON THE SELF-HEALING ATTRIBUTE
			
			log.info("Return WebElement\n");
		} catch (NoSuchElementException e) {
			// If we don't find the element (the found element using the last version of
			// GoldenMaster is not correct) we send it to AE engine
			// AI Engine
			log.info("Element not found yet");
			ILocationStrategy locSt = new CandidateByHTMLStrategy();
			objFromLocator = locSt.find(identify, context);

			ScriptModifier sm = new ScriptModifier(callerClass, callerLineNumber, callerMethod, dirCompilation,
					locator, getCurrentValueByAttribute(context), getCurrentXpath(context));
			sm.updateScript(typeLocator, identify);
		}
	}

	private void doNotLocatedWithoutGoldenMaster(GoldenMaster gm, SearchContext context)
			throws TestNotRunCorrectlyException {

		// Checking whether to operate with the user in the training, or if
		// it is already end-to-end automated and self-executed

		log.info("Element doesn't found in GoldenMaster");
		// GoldenMaster
		if (PropertiesManager.attendedMode.equalsIgnoreCase(PropertiesManager.OFF)) {
			log.info("Attended mode OFF");
			throw new TestNotRunCorrectlyException(
					"Some elements can't be located. A correct test execution is required for learning.");
		} else {
			log.info("Attended mode ON");

			log.info("Getting all HTML elements");
			HashMap<WebElement, Double> list = CommonUtil.getAllHTMLElementsWithoutAVFormat(context);
			// In attended mode, the element is chosen through
			// CandidateByHTMLStrategy.callAttendedMode from every element on the page. The chosen
			// element is then stored as the first version.
			objFromLocator.add(CandidateByHTMLStrategy.callAttendedMode(list, context, identify));

			RetrieveAttributes ra = new RetrieveAttributes(context, objFromLocator.get(0), this.identify);
			ra.getNearBy().getFullScreenshot(context);
			ra.readAttributes(true); // true because we need image
			gm.setRetrieveAttributes(ra);

			log.info("Saving first version in GoldenMaster");
			gm.save();

			// GoldenMaster => AIEngine
			// In attended mode, some information will be obtained through the user
			// intervention
			// Find out which IA engine was chosen in the config. file to execute the
			// corresponding algorithm

			if (PropertiesManager.aiEngine.equalsIgnoreCase(PropertiesManager.HAMMING)) {
				log.info("Using Hamming AI selected in config.properties");
				SelfHealingTrainer sht = new SelfHealingTrainer(new HammingStrategy(identify));
				sht.engineTraining();
			} else if (PropertiesManager.aiEngine.equalsIgnoreCase(PropertiesManager.XGBOOST)) {
				log.info("Using XGBoost AI selected in config.properties");
				SelfHealingTrainer sht = new SelfHealingTrainer(new XGBoostStrategy(identify));
				sht.engineTraining(
						PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.mutators,
						PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/" + PropertiesManager.dataModel);
			} else {
				// We will perform the HAMMING algorithm due to the chosen algorithm does not
				// exist
				log.warn("GMAIEngine attribute value is invalid");
				log.info("Can't identify AIengine in config.properties, using default aiEngine => Hamming mode");
				SelfHealingTrainer sht = new SelfHealingTrainer(new HammingStrategy(identify));
				sht.engineTraining();
			}

			// AI Engine => Return WebElement
			log.info("Return WebElement\n");
		}
	}

	public void doCompareLastVersion(GoldenMaster gm, SearchContext context) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> GoldenMaster, SearchContext");

		// We query the DB to search the last version of the element that
		// is located by the previous locator

		// Each type of By of Selenium has its own version of the attribute, so we have
		// to query in particular for each case

		String lastVersion = gm.getLastAttributeVersion(identify, typeLocator);
		log.info("Getting current element attributes");
		String currentValue = getCurrentValueByAttribute(context);

		log.info("Comparing located WebElement with the last version in GoldenMaster");
		// If reading the current value failed, it is an empty string, so any stored non-empty
		// value counts as changed.
		if (!lastVersion.equals(currentValue)) {
			log.info("Located WebElement attributes are not equals to the last version in GoldenMaster");
			gm.updateObjectGoldenMaster(objFromLocator.get(0), context);
		} else
			log.info(
					"Located WebElement have same attributes as the last version in GoldenMaster, GoldenMaster is not updated");
	}

	/**
	 * This overwrites objFromLocator as a side effect.
	 */
	public void findElementsBySelenium(SearchContext context, String typeLocator, String locator) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext, typeLocator=" + typeLocator
				+ ", locator=" + locator);

		FindByNative findBy = new FindByNative();
		FindByExtended findEx = new FindByExtended();

		// Native types are matched case-insensitively. Every other type goes to the extended
		// finder.
		String[] bySelenium = {"ID", "NAME", "CLASSNAME", "XPATH", "CSSSELECTOR", "LINKTEXT", "PARTIALLINKTEXT", "TAGNAME"};
		boolean isNative = false;

		for (int i = 0; i < bySelenium.length; i++) {
			if (bySelenium[i].equalsIgnoreCase(typeLocator)) {
				isNative = true;
				break;
			}
		}

		if (isNative) {
			this.objFromLocator = findBy.findElementsByNative(context, typeLocator, locator);
			log.debug("Found by native");
		} else {
			// ATTRIBUTE is matched case-sensitively here. The locator parameter shadows the field.
			if (typeLocator.equals("ATTRIBUTE")) {
				String[] vals = this.locator.split(";");
				// With an empty value, the search uses the attribute name from the field.
				// attribute("data-id", "42") stores data-id;42, so "" becomes data-id.
				if (locator.equals("")) {
					locator = vals[0];
				}
			}
			this.objFromLocator = findEx.findElementsByExtended(context, typeLocator, locator);
			log.debug("Found by extended");
		}
	}

	public String getCurrentValueByAttribute(SearchContext context) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext");

		String value = "";

		try {
			// get(0) assumes at least one element was found. Any exception, including an empty
			// list, yields an empty string.
			RetrieveAttributes ra = new RetrieveAttributes(context, this.objFromLocator.get(0), this.identify);

			log.debug("Finding value through your " + typeLocator);
			// The switch is case-sensitive, unlike the native check. A type not listed leaves the
			// value as an empty string.
			switch (typeLocator) {
				case "ID":
					value = ra.id();
					break;
				case "NAME":
					value = ra.name();
					break;
				case "CLASSNAME":
					value = ra.className();
					break;
				case "XPATH":
					value = ra.absoluteXpath();
					break;
				case "CSSSELECTOR":
					value = ra.cssSelector();
					break;
				case "LINKTEXT":
					value = ra.linkText();
					break;
				// Partial link text is compared against the full link text.
				case "PARTIALLINKTEXT":
					value = ra.linkText();
					break;
				case "TAGNAME":
					value = ra.tagName();
					break;
				case "POSITION":
					value = ra.getPosition();
					break;
				case "HREF":
					value = ra.href();
					break;
				case "SRC":
					value = ra.src();
					break;
				case "ALT":
					value = ra.alt();
					break;
				case "TITLE":
					value = ra.title();
					break;
				case "TEXT":
					value = ra.text();
					break;
				case "VALUE":
					value = ra.value();
					break;
				case "ACTION":
					value = ra.action();
					break;
				case "TEXTSIBLINGPREV":
					value = ra.textSiblingPrev();
					break;
				case "TEXTSIBLINGNEXT":
					value = ra.textSiblingNext();
					break;
				case "TEXTPARENT":
					value = ra.textParent();
					break;
				case "TYPE":
					value = ra.type();
					break;
				case "ATTRIBUTE":
					// The whole stored name;value string is passed, not just the attribute name.
					value = ra.getAttributeValue(this.locator);
					break;
			}
			log.info("Attributes have been obtained");
			log.debug("The current value of the " + typeLocator + " attribute is " + value);
		} catch (Exception e) {
			log.warn("Element not found");
			value = "";
		}

		return value;
	}

	public String getCurrentXpath(SearchContext context) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext");

		// There is no catch here. An empty objFromLocator makes get(0) throw
		// IndexOutOfBoundsException.
		RetrieveAttributes ra = new RetrieveAttributes(context, this.objFromLocator.get(0), this.identify);
		log.debug("Finding value through your XPATH");
		return ra.absoluteXpath();
	}

	public List<WebElement> removeRepeatedElements(List<WebElement> list) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> List<WebElement>");
		// Duplicates are removed using WebElement equals and hashCode. The original order is not
		// kept.
		Set<WebElement> noRepeat = new HashSet<WebElement>(list);
		list = new ArrayList<>(noRepeat);
		return list;
	}

	public static By position(String posX, String posY) {
		// Position is stored as x;y, so posX 10 and posY 20 give 10;20.
		String position = posX + ";" + posY;
		return new BySelfHealing(position, "POSITION");
	}

	public static By type(String type) {
		return new BySelfHealing(type, "TYPE");
	}

	public static By href(String href) {
		return new BySelfHealing(href, "HREF");
	}

	public static By src(String src) {
		return new BySelfHealing(src, "SRC");
	}

	public static By alt(String alt) {
		return new BySelfHealing(alt, "ALT");
	}

	public static By title(String title) {
		return new BySelfHealing(title, "TITLE");
	}

	public static By text(String text) {
		return new BySelfHealing(text, "TEXT");
	}

	public static By value(String value) {
		return new BySelfHealing(value, "VALUE");
	}

	public static By action(String action) {
		return new BySelfHealing(action, "ACTION");
	}

	public static By textSiblingPrev(String textSibPrev) {
		return new BySelfHealing(textSibPrev, "TEXTSIBLINGPREV");
	}

	public static By textSiblingNext(String textSibNext) {
		return new BySelfHealing(textSibNext, "TEXTSIBLINGNEXT");
	}

	public static By textParent(String parent) {
		return new BySelfHealing(parent, "TEXTPARENT");
	}

	public static By attribute(String attribute, String value) {

		// Stored as name;value. findElementsBySelenium and getCurrentValueByAttribute read this
		// form back from the field.
		String values = attribute + ";" + value;
		return new BySelfHealing(values, "ATTRIBUTE");
	}
}
