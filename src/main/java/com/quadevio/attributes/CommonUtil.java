package com.quadevio.attributes;

import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebElement;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Static helpers shared by the locator code; the static wait is replaced each time a driver is
 * resolved.
 */
public class CommonUtil {
	
	private static final Logger log = LogCommon.getLogger(CommonUtil.class.getName());
	private static List<String> ignoreTags;
	public static WebDriverWait wait;
	
	
	/**
	 * Get web driver
	 * @param context WebDriver or WebElement
	 * @return WebDriver
	 */
	public static WebDriver getDriver(SearchContext context) {
		// Only a WebDriver context yields a driver; an element context returns null.
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext");
		if (context instanceof WebDriver){
			log.debug("WebDriver ready");
			// Side effect: every call replaces the shared static wait with a new 10-second one.
			wait = new WebDriverWait((WebDriver) context, 10L);
			return (WebDriver) context;
		}
		return null;
	}
	
	
	/**
	 * Get WebElement from map
	 * @param list HashMap<WebElement, Double>
	 * @param index int
	 * @return WebElement
	 */
	public static WebElement getWebElement(HashMap<WebElement, Double> list, int index){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> HashMap<WebElement, Double>, index=" + index );

		// The index is 1-based over the map's key iteration order; 0 or below returns null, and
		// above the size throws.
		if (index > 0) {
			    List<WebElement> listAux = new ArrayList<WebElement>(list.keySet());
			    return listAux.get(index - 1);
		}
        
        return null; 
	}

	
	/**
	 * Get RemoteWebElement
	 * @param context SearchContext (WebDriver or WebElement)
	 * @return RemoteWebElement
	 */
	public static RemoteWebElement getRemoteWebElement(SearchContext context){
		if (context instanceof RemoteWebElement){
			WebDriver d = ((RemoteWebElement) context).getWrappedDriver();
			wait = new WebDriverWait(d, 10L);
			return (RemoteWebElement) context;
		}
		return null;
	}


	/**
	 * If value is null then return ''
	 * @param value String
	 * @return String
	 */
	public static String nullToStr(String value) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> value=" + value);
		if (value == null) {
			value = "";
		}
		return value;
	}
	
	
	/**
	 * Remove files from temp directory
	 * */
	public static void removeTempFiles(String filesPath){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> filesPath=" + filesPath);
		 try	{
			 File tempDir = new File(filesPath);
			 
			
		     if(tempDir.isDirectory()){		
		    	 String[] files = tempDir.list();
		    	 
		    	 if (files.length > 0){
		    		 for (String file : files) {
		    			File imgNew = new File(tempDir.getAbsolutePath() + "/" + file );
		    			Path path = Paths.get(imgNew.getAbsolutePath());

						// Only direct children are removed. A non-empty subdirectory makes delete
						// throw, which ends the loop and keeps the remaining files.
						Files.delete(path);
		    		 }
		    	 }
		    	 log.debug("Files removed");
         		}
		 	} catch(Exception e) {
		 		log.error("Can't remove files from Temp directory");
		 		e.printStackTrace();
		 	}
	}

	/**
	 * Find directory in path
	 * @param path directory
	 * @return true if the path exists
	 */
	public static Boolean findDirectory(String path){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> path=" + path);
		File directory = new File(path);
		return directory.exists();
	}
	
	
	/**
	 * Create directory in certain path
	 * @param path directory
	 * */
	public static void createDirectory(String path){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> path=" + path);
		// mkdir creates only the last level and returns false without logging if the parent is
		// missing or the directory exists.
		new File(path).mkdir();
		log.debug(path + " Created");
	}

	/**
	 * Get all page HTML elements from the web
	 * assigning the weight to zero
	 * @param context SearchContext
	 * @return HashMap<WebElement, Double>
	 */
	public static HashMap<WebElement, Double> getAllHTMLElementsWithoutAVFormat(SearchContext context){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext");
		// Must run first, because checkIfTagIsIgnored reads the list this reloads.
		readIgnoreHTMLTags();
		String html = "";
		String tagElement = "";
		double weight = 0.0;
		int numElement = 1;
		int tagPosition = 0;

		WebDriver driver = getDriver(context);
        html = driver.getPageSource();

        HashMap<String,String> tags = new HashMap<String,String> ();
		HashMap<WebElement, Double> htmlElements = new HashMap<WebElement, Double>();
 		Document doc = Jsoup.parse(html);
 		Elements elements = doc.getAllElements();
        
 		log.info("Getting all elements, total => " + elements.size());
 		for(Element element : elements){
        	tagElement = element.tagName();
        	
        	// VALIDATE IF ELEMENT IS ALLOWED FOR AV EXTRACTION
        	if(!checkIfTagIsIgnored(tagElement)){
	           	
        		// OBTAIN POSITION
	           	if(tags.get(tagElement) != null){
	           		String position = tags.get(tagElement);
	           		tags.put(tagElement, String.valueOf(Integer.valueOf(position) + 1));
	           	} else {
	           		// Counters start at 0, so the n-th kept element of a tag maps to findElements
	           		// index n-1; for example, the third div gets position 2.
	           		tags.put(tagElement, "0");
	           	}
	           	
	           	tagPosition = Integer.parseInt(tags.get(tagElement));
	           	
	           	log.debug("Element " + tagElement + "(" + tagPosition + ")");

            	// If the page has fewer matches than jsoup found, get throws and the element is
            	// skipped. Counters still advance, so later positions stay aligned.
            	try {
            		// Built directly so the rewritten By.tagName factory is not used
            		WebElement ob = context.findElements(new By.ByTagName(tagElement)).get(tagPosition);
            		
            		// Every candidate starts with weight 0.0.
            		htmlElements.put(ob, weight);
        			log.debug(tagElement + " obteined");
        			log.info("Element " + numElement + " candidate to be selected");
            	} catch(Exception e) {
            		log.error("This element " + numElement + " cant be cast to WebElement");
            		log.debug(getStackTraceException(e));
            	}
        		numElement++;
        	}
        }

        return htmlElements;
	}
	
	
	/**
	 * Read ignored HTML tags from properties
	 * to prevent searching unimportant elements
	 * */
	public static void readIgnoreHTMLTags(){
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		ignoreTags = new ArrayList<String>();
	    
		try {
		    // split drops trailing empty entries, but an empty entry between two semicolons stays.
		    // If ignoredTags is null, the catch leaves the list empty and nothing is ignored.
		    String[] allTags = PropertiesManager.ignoredTags.split(";");
		    for(int i = 0; i < allTags.length; i++){
		    	ignoreTags.add(allTags[i]);
		    }
		} catch(Exception e) {
			log.error("Can't read file");
			log.debug(getStackTraceException(e));
		} 
	}

	/**
	 * Check if tag is in ignore list
	 * True if tag in contained
	 * @param tag String
	 * @return boolean value
	 */
	public static boolean checkIfTagIsIgnored(String tag){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> tag=" + tag);
		boolean ignore = false;
		
		for(String ignoredTag : ignoreTags){
			log.debug("Ignored tag => " + ignoredTag);
			// Only a tag equal to an entry is ignored, so "head" keeps "thead" and "header". The
			// list must already be loaded, or this loop fails on null.
			if (tag.equals(ignoredTag)){
				ignore = true;
			}
		}
		
		return ignore; 
	}
	
	
	/**
	 * Get the stack trace of an Exception
	 * @param e Exception
	 * @return String
	 */
	public static String getStackTraceException(Exception e){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> Exception");
		StringWriter sw = new StringWriter();
	    e.printStackTrace(new PrintWriter(sw));
	    String exceptionAsString = sw.toString();
	    return exceptionAsString;
	}
	
	/**
	 * Return if value is numeric
	 * @param val string
	 * @return boolean
	 */
	public static boolean isNumeric(String val){
		try{
			// Only values in int range pass; "1.5", "2147483648" and null all give false.
			Integer.parseInt(val);
		} catch(NumberFormatException e){
			return false;
		}
		
		return true;
	}


	public String getExecutionPath() {
		// For example, "/C:/app/lib/x.jar" becomes "C:/app/lib": the last segment is cut, then the
		// slash before a drive letter. "/srv/app/x.jar" becomes "/srv/app".
		String executionPath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		executionPath = executionPath.substring(0,executionPath.lastIndexOf("/"));
		if (executionPath.matches("/[A-Za-z]:.*"))
			executionPath = executionPath.substring(1);
		return executionPath;
	}
	
}
