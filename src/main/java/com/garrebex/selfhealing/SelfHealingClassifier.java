package com.garrebex.selfhealing;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;
import com.garrebex.aiengine.IEngineAI;
import com.garrebex.attendedmode.AttendedMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Scores candidate elements with the engine and picks one, either the top scorer or the one chosen
 * by the user in attended mode.
 */
public class SelfHealingClassifier {

	private static final Logger log = LogCommon.getLogger(SelfHealingClassifier.class.getName());

	private SearchContext context;
	private String identify;
	private IEngineAI engine;

	public SelfHealingClassifier(SearchContext context, String identify, IEngineAI engine) {
		super();
		this.context = context;
		this.identify = identify;
		this.engine = engine;
	}

	/**
	 * Returns the object whit the maximum scoring
	 * @param avFormatValues Attribute-Value format values
	 * @param pathToTrainedModelFile Path of the trained model file
	 * @return Object With the maximum Scoring
	 */
	public WebElement getMaxScoring(HashMap<WebElement, String> avFormatValues, String pathToTrainedModelFile) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> " + "HashMap<WebElement, String>" + ", pathToTrainedModelFile=" + pathToTrainedModelFile);

		try {
			Iterator it = avFormatValues.entrySet().iterator();
			HashMap<WebElement, Double> temporalList = new HashMap<WebElement, Double>();
			int element = 1;
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				// Each map value is passed to the engine as the output-file path for that element.
				double scoring = getScoring((String) e.getValue(), pathToTrainedModelFile);
				temporalList.put((WebElement) e.getKey(), scoring);
				log.info("Calcuating " + "scoring of element " + element);
				log.info("Scoring calculated");
				element++;
			}

			// The result is a LinkedHashMap, so iteration follows descending score; the first
			// entry below relies on this. Equal scores have no defined order.
			temporalList = orderByScoring(temporalList);

			log.info("Scoring ordered from highest to lowest");

			// Only "ON", in any case, enables attended mode; any other value picks the top scorer.
			if (PropertiesManager.attendedMode.equalsIgnoreCase(PropertiesManager.ON)) {
				log.info("Attended mode ON");
				AttendedMode attendedMode = new AttendedMode(temporalList, context, identify);
				return attendedMode.requestObjectFromUserResponse();
			} else {
				log.info("Attended mode OFF");
				it = temporalList.entrySet().iterator();
				Map.Entry e = (Map.Entry) it.next();
				return (WebElement) e.getKey();
			}
		} catch (Exception e) {
			log.error("MaxScoring is null");
			log.debug(CommonUtil.getStackTraceException(e));
			return null;
		}
	}
	
	/**
	 * Calculate the main Scoring of an element
	 * @param pathToOutputFile Path of the output file
	 * @param pathToTrainedModelFile Path of the trained model file
	 */
	public double getScoring(String pathToOutputFile, String pathToTrainedModelFile) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> " + "pathToOutputFile=" + pathToOutputFile + ", pathToTrainedModelFile=" + pathToTrainedModelFile  );

		// The engine takes the model path first, which is the reverse of this method's parameter
		// order.
		double scoring = engine.getScoring(pathToTrainedModelFile, pathToOutputFile);
		return scoring;
	}

	/**
	 * Returns ordered from highest to lowest a HashMap
	 * @param listOfWebElements List of web elements
	 * @return Ordered Hachmap whit WebElements and their scoring from highest to lowest
	 */
	private HashMap<WebElement, Double> orderByScoring(HashMap<WebElement, Double> listOfWebElements) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> " + "HashMap<WebElement, Double>" );

		return listOfWebElements.entrySet().stream()
				.sorted(Collections.reverseOrder(Map.Entry.<WebElement, Double>comparingByValue()))
				.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue(), (e1, e2) -> e2, LinkedHashMap::new));
	}
}
