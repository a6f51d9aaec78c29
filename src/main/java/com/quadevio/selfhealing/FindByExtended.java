/*
 * Resolves extended locator kinds, named by a type string such as TYPE, HREF or TEXT, into
 * Selenium elements. The two public finders get a WebDriver from the search context through
 * CommonUtil, or a RemoteWebElement when there is no driver, and pass the locator to the matching
 * doLocation overload. The WebDriver overload waits for presence through CommonUtil.wait and turns
 * any failure into an empty list. The RemoteWebElement overload calls findElement or findElements
 * directly and lets exceptions reach the caller. Each nested By subclass builds an XPath around
 * xpathLiteral or runs a JavaScript snippet, starting from the document root rather than beneath
 * the given context.
 */
package com.quadevio.selfhealing;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.log.LogCommon;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

public class FindByExtended {
	private static final Logger log = LogCommon.getLogger(FindByExtended.class.getName());
	public FindByExtended() {
	}
	
	/**
	 * Writes a value as an XPath string literal: in apostrophes, in quotes when it holds an
	 * apostrophe, and joined with concat() when it holds both.
	 */
	static String xpathLiteral(String value) {
		if (!value.contains("'"))
			return "'" + value + "'";
		if (!value.contains("\""))
			return "\"" + value + "\"";
		// Each apostrophe becomes its own double-quoted piece. For it's "x" the result is
		// concat('it',"'",'s "x"'), which XPath joins back into the original text.
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}
	
	public List<WebElement> findElementByExtended(SearchContext context, String typeLocator, String locator)
	{
		// Element 0 of a fresh stack trace is this method, so the log line names the caller-facing
		// method without hard-coding it.
		log.debug(new Throwable().getStackTrace()[0].getMethodName()
				+ " --> SearchContext, typeLocator="+typeLocator+", locator="+locator);
		
		// Stays empty when the context yields neither a driver nor a remote element, so this
		// method reports nothing found with an empty list, while findElementsByExtended throws
		// instead.
		List<WebElement> objList = new ArrayList<WebElement>();
		
		// A driver takes precedence. The RemoteWebElement path is only tried when getDriver
		// returns null.
		if(CommonUtil.getDriver(context) == null)
		{
			if(CommonUtil.getRemoteWebElement(context) == null)
			{
				log.debug("Driver null, WebElement null");
			}
			else
			{
				log.debug("RemoteWebDriver ready");
				RemoteWebElement remoteDriver = CommonUtil.getRemoteWebElement(context);
				// With false, the list holds at most one element. This path does not wait, so an
				// element that is not yet present makes findElement throw.
				objList = doLocation(remoteDriver, typeLocator, locator, false);
			}
		}
		else
		{
			log.debug("Driver ready");
			WebDriver driver = CommonUtil.getDriver(context);			
			// The WebDriver overload catches its own failures, so a lookup that times out here
			// gives an empty list rather than an exception.
			objList = doLocation(driver, typeLocator, locator, false);
		}
		return objList;
	}
	
	
	public List<WebElement> findElementsByExtended(SearchContext context, String typeLocator, String locator)
	{
		log.debug(new Throwable().getStackTrace()[0].getMethodName()
		+ " --> SearchContext, typeLocator="+typeLocator+", locator="+locator);
		
		// Left null when neither a driver nor a remote element is found, which the check below
		// turns into an exception.
		List<WebElement> elementsFromSelenium = null;
		
		if(CommonUtil.getDriver(context) == null)
		{
			if(CommonUtil.getRemoteWebElement(context) == null)
			{
				log.debug("Driver null, WebElement null");
			}
			else
			{
				log.debug("RemoteWebDriver ready");
				RemoteWebElement remoteDriver = CommonUtil.getRemoteWebElement(context);
				elementsFromSelenium = doLocation(remoteDriver, typeLocator, locator, true);
			}
		}
		else
		{
			log.debug("Driver ready");
			WebDriver driver = CommonUtil.getDriver(context);
			elementsFromSelenium = doLocation(driver, typeLocator, locator, true);	
		}
		
		
		// This check covers three cases: no usable context, an empty result from findElements, and
		// a failure that the WebDriver overload swallowed into an empty list. All three end in the
		// same NoSuchElementException.
		if (elementsFromSelenium == null || elementsFromSelenium.isEmpty()) {
            log.debug("there are no more elements in the enumeration");
            throw new NoSuchElementException("Element not found");
        }
		return elementsFromSelenium;
	}
	

	/**
	 * Lookups go through the shared CommonUtil.wait rather than through the driver argument, so
	 * the driver and timeout held by that wait decide where and how long each lookup polls.
	 */
	public static List<WebElement> doLocation(WebDriver driver,String typeLocator,String locator,boolean findElements)
	{
		log.debug(new Throwable().getStackTrace()[0].getMethodName()
				+ " --> WebDriver, typeLocator="+typeLocator+", locator="+locator+", findElements="+findElements);
		
		List<WebElement> objList = new ArrayList<WebElement>();
		// The try also encloses the switch itself, so a null typeLocator, which makes a String
		// switch throw NullPointerException, ends in an empty list rather than an exception.
		try {
		// A type string that matches no case leaves objList empty, which the caller cannot tell
		// apart from not finding anything.
		switch (typeLocator) {
			case "TYPE":
				log.debug("Type locator");
				ByType byType = new ByType(locator);
				
				if(!findElements) {
					// presenceOfElementLocated calls findElement, which for these By classes takes
					// the first entry of findElements. The wait keeps polling until that list is
					// non-empty or the timeout expires.
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(byType)));
				}					
				else {
					// The plural path replaces the list with the one the wait returns, which is
					// non-empty once the condition holds.
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(byType));
				}
				break;
				
			case "HREF":
				log.debug("Href locator");
				ByHref byHref = new ByHref(locator);
				
				if(!findElements)
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(byHref)));					
				else
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(byHref));
				break;
				
			case "SRC":
				log.debug("Src locator");
				BySrc bySrc = new BySrc(locator);
				
				if(!findElements)
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(bySrc)));					
				else
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(bySrc));
				break;
				
			case "ALT":
				log.debug("Alt locator");
				ByAlt byAlt = new ByAlt(locator);
				
				if(!findElements)
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(byAlt)));					
				else
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(byAlt));
				break;
				
			case "TITLE":
				log.debug("Title locator");
				ByTitle byTitle = new ByTitle(locator);
				
				if(!findElements)
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(byTitle)));					
				else
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(byTitle));
				break;
				
			case "TEXT":
				log.debug("Text locator");
				ByText byText = new ByText(locator);
				
				if(!findElements)
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(byText)));					
				else
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(byText));
				break;
				
			case "VALUE":
				log.debug("Value locator");
				ByValue byValue = new ByValue(locator);
				
				if(!findElements)
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(byValue)));					
				else
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(byValue));
				break;
				
			case "POSITION":
				log.debug("Position locator");
				ByPosition byPosition = new ByPosition(locator);
				
				if(!findElements)
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(byPosition)));					
				else
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(byPosition));
				break;
				
			case "ACTION":
				log.debug("Action locator");
				ByAction byAction = new ByAction(locator);
				
				if(!findElements)
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(byAction)));					
				else
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(byAction));
				break;
				
			case "TEXTPARENT":
				log.debug("TextParent locator");
				ByTextParent byTextParent = new ByTextParent(locator);
				
				if(!findElements)
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(byTextParent)));					
				else
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(byTextParent));
				break;
				
			case "ATTRIBUTE":
				log.debug("Attribute locator");
				ByAttribute byAttribute = new ByAttribute(locator);
				
				if(!findElements)
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(byAttribute)));					
				else
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(byAttribute));
				break;
				
			case "TEXTSIBLINGPREV":
				log.debug("TextSiblingPrev locator");
				ByTextSiblingPrev byTextSiblingPrev = new ByTextSiblingPrev(locator);
				
				if(!findElements)
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(byTextSiblingPrev)));					
				else
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(byTextSiblingPrev));
				break;
				
			case "TEXTSIBLINGNEXT":
				log.debug("TextSiblingNext locator");
				ByTextSiblingNext byTextSiblingNext = new ByTextSiblingNext(locator);
				
				if(!findElements)
					objList.add(CommonUtil.wait.until(ExpectedConditions
							.presenceOfElementLocated(byTextSiblingNext)));					
				else
					objList = CommonUtil.wait.until(ExpectedConditions
							.presenceOfAllElementsLocatedBy(byTextSiblingNext));
				break;
		}
		}catch (Exception e) {
			// Timeouts and script errors from any By class arrive here. objList is still empty,
			// because add runs only after until has returned.
			log.debug("Element not found");
		}
		return objList;
	}
	
	/**
	 * There is no try here and no wait: a missing element or a null typeLocator throws straight to
	 * the caller.
	 */
	public static List<WebElement> doLocation(RemoteWebElement driver,String typeLocator,String locator,boolean findElements)
	{
		log.debug(new Throwable().getStackTrace()[0].getMethodName()
				+ " --> WebDriver, typeLocator="+typeLocator+", locator="+locator+", findElements="+findElements);
		
		List<WebElement> objList = new ArrayList<WebElement>();
		
		switch (typeLocator) {
			case "TYPE":
				log.debug("Type locator");
				ByType byType = new ByType(locator);
				
				if(!findElements)
					objList.add(driver.findElement(byType));					
				else
					objList = driver.findElements(byType);					
				
				break;
				
			case "HREF":
				log.debug("Href locator");
				ByHref byHref = new ByHref(locator);
				
				if(!findElements)
					objList.add(driver.findElement(byHref));					
				else
					objList = driver.findElements(byHref);					
				
				break;

			case "SRC":
				log.debug("Src locator");
				BySrc bySrc = new BySrc(locator);
				
				if(!findElements)
					objList.add(driver.findElement(bySrc));					
				else
					objList = driver.findElements(bySrc);					
				
				break;
				
			case "ALT":
				log.debug("Alt locator");
				ByAlt byAlt = new ByAlt(locator);
				
				if(!findElements)
					objList.add(driver.findElement(byAlt));					
				else
					objList = driver.findElements(byAlt);					
				
				break;
				
			case "TITLE":
				log.debug("Title locator");
				ByTitle byTitle = new ByTitle(locator);
				
				if(!findElements)
					objList.add(driver.findElement(byTitle));					
				else
					objList = driver.findElements(byTitle);					
				
				break;
				
			case "TEXT":
				log.debug("Text locator");
				ByText byText = new ByText(locator);
				
				if(!findElements)
					objList.add(driver.findElement(byText));					
				else
					objList = driver.findElements(byText);					
				
				break;
				
			case "VALUE":
				log.debug("Value locator");
				ByValue byValue = new ByValue(locator);
				
				if(!findElements)
					objList.add(driver.findElement(byValue));					
				else
					objList = driver.findElements(byValue);					
				
				break;
				
			case "POSITION":
				log.debug("Position locator");
				ByPosition byPosition = new ByPosition(locator);
				
				if(!findElements)
					objList.add(driver.findElement(byPosition));					
				else
					objList = driver.findElements(byPosition);					
				
				break;
				
			case "ACTION":
				log.debug("Action locator");
				ByAction byAction = new ByAction(locator);
				
				if(!findElements)
					objList.add(driver.findElement(byAction));					
				else
					objList = driver.findElements(byAction);					
				
				break;
				
			case "TEXTPARENT":
				log.debug("TextParent locator");
				ByTextParent byTextParent = new ByTextParent(locator);
				
				if(!findElements)
					objList.add(driver.findElement(byTextParent));					
				else
					objList = driver.findElements(byTextParent);					
				
				break;
				
			case "ATTRIBUTE":
				log.debug("Attribute locator");
				ByAttribute byAttribute = new ByAttribute(locator);
				
				if(!findElements)
					objList.add(driver.findElement(byAttribute));					
				else
					objList = driver.findElements(byAttribute);					
				
				break;
				
			case "TEXTSIBLINGPREV":
				log.debug("TextSiblingPrev locator");
				ByTextSiblingPrev byTextSiblingPrev = new ByTextSiblingPrev(locator);
				
				if(!findElements)
					objList.add(driver.findElement(byTextSiblingPrev));					
				else
					objList = driver.findElements(byTextSiblingPrev);					
				
				break;
				
			case "TEXTSIBLINGNEXT":
				log.debug("TextSiblingNext locator");
				ByTextSiblingNext byTextSiblingNext = new ByTextSiblingNext(locator);
				
				if(!findElements)
					objList.add(driver.findElement(byTextSiblingNext));					
				else
					objList = driver.findElements(byTextSiblingNext);					
				
				break;
				
		}
		return objList;
	}
	
	/**
	 * Matches every element whose type attribute equals the locator exactly, not only inputs.
	 */
	public static class ByType extends By{
		private final String type;
		
		public ByType(String type) {
            this.type = type;
		 }
		
		@Override
		public List<WebElement> findElements(SearchContext context) {
            WebDriver driver = CommonUtil.getDriver(context);
            return driver.findElements(new ByXPath("//*[@type="+xpathLiteral(type)+"]"));
		}
	}
	
	public static class ByHref extends By{
		private final String href;
		public ByHref(String href) {
            this.href = href;
		 }
		@Override
		public List<WebElement> findElements(SearchContext context) {
            WebDriver driver = CommonUtil.getDriver(context);
            // Only anchor elements are searched, and the href attribute must equal the locator as
            // written in the markup, so a relative link does not match its absolute URL.
            return driver.findElements(new ByXPath("//a[@href="+xpathLiteral(href)+"]"));
		}
	}
	
	public static class BySrc extends By{
		private final String src;
		public BySrc(String src) {
            this.src = src;
		 }
		@Override
		public List<WebElement> findElements(SearchContext context) {
            WebDriver driver = CommonUtil.getDriver(context);
            // Any tag with a src attribute qualifies, such as img, script or iframe, as long as
            // the whole value matches exactly.
            return driver.findElements(new ByXPath("//*[@src="+xpathLiteral(src)+"]"));
		}
	}
	
	public static class ByAlt extends By{
		private final String alt;
		public ByAlt(String alt) {
            this.alt = alt;
		 }

		@Override
		public List<WebElement> findElements(SearchContext context) {
            WebDriver driver = CommonUtil.getDriver(context);
            // The alt text must match exactly, including case and surrounding spaces.
            return driver.findElements(new ByXPath("//*[@alt="+xpathLiteral(alt)+"]"));
		}
	}
	
	public static class ByTitle extends By{
		private final String title;
		public ByTitle(String title) {
            this.title = title;
		 }

		@Override
		public List<WebElement> findElements(SearchContext context) {
            WebDriver driver = CommonUtil.getDriver(context);
            // Exact match on the title attribute, which any element may carry.
            return driver.findElements(new ByXPath("//*[@title="+xpathLiteral(title)+"]"));
		}
	}
	
	public static class ByText extends By{
		private final String text;
		public ByText(String text) {
            this.text = text;
		 }

		@Override
		public List<WebElement> findElements(SearchContext context) {
            WebDriver driver = CommonUtil.getDriver(context);
            // The dot is the element's string-value, all of its descendant text joined together.
            // In <div><span>Save</span></div>, "Save" matches both the div and the span, and
            // whitespace inside the text must match too.
            return driver.findElements(new ByXPath("//*[.="+xpathLiteral(text)+"]"));
		}
	}
	
	public static class ByValue extends By{
		private final String value;
		public ByValue(String value) {
            this.value = value;
		 }

		@Override
		public List<WebElement> findElements(SearchContext context) {
            WebDriver driver = CommonUtil.getDriver(context);
            // XPath reads the value attribute from the markup, not the live value property, so
            // text typed into an input after load does not change what matches.
            return driver.findElements(new ByXPath("//*[@value="+xpathLiteral(value)+"]"));
		}
	}
	
	//locator format: x;y (viewport coordinates)
	public static class ByPosition extends By{
		private final String position;
		public ByPosition(String position) {
            this.position = position;
		 }

		@Override
		public List<WebElement> findElements(SearchContext context) {
            WebDriver driver = CommonUtil.getDriver(context);
            JavascriptExecutor js = (JavascriptExecutor) driver;
            WebElement el;
            List<WebElement> obj = new ArrayList<WebElement>();
            // For "100;250", positions is ["100","250"]. A locator without a semicolon leaves only
            // one entry, and reading positions[1] throws ArrayIndexOutOfBoundsException.
            String[] positions = position.split(";");
            // The coordinates are pasted unquoted into the script as numbers. elementFromPoint
            // returns null for a point outside the viewport, and that null is then added to the
            // list.
            el = (WebElement)js.executeScript("return document.elementFromPoint("+positions[0]+","+positions[1]+");");
            obj.add(el);
            return obj;
		}
	}

	public static class ByAction extends By{
		private final String action;
		public ByAction(String action) {
            this.action = action;
		 }

		@Override
		public List<WebElement> findElements(SearchContext context) {
            WebDriver driver = CommonUtil.getDriver(context);
            // contains makes this a substring match, unlike the other attribute locators. "login"
            // matches a form whose action is /user/login.do.
            return driver.findElements(new ByXPath("//form[contains(@action,"+xpathLiteral(action)+")]"));
		}
	}

	//returns the children of the first element whose innerText matches the locator
	public static class ByTextParent extends By{
		private final String textParent;
		public ByTextParent(String textParent) {
            this.textParent = textParent;
		 }

		@Override
		public List<WebElement> findElements(SearchContext context) {
			// Elements are scanned in document order, so an ancestor whose innerText equals the
			// locator wins over the target itself. For <div><span>Save</span></div> and "Save",
			// the div matches first and the result is [span]. When none matches, el stays null and
			// reading its children fails, so nothing is found.
			String function = "var ar = new Array();\r\n" + 
					"var el = null;\r\n" +
					"ar = document.getElementsByTagName(\"*\");\r\n" +
					"for(var i=0; i<ar.length;i++){\r\n" +
					"	if(ar[i].innerText==arguments[0]){\r\n" +
					"	el = ar[i];\r\n"+
					"		break;\r\n"+
					"	}\r\n"+
					"};\r\n"+
					"\r\n"+
					"return el;";
            WebDriver driver = CommonUtil.getDriver(context);
            JavascriptExecutor js = (JavascriptExecutor) driver;
            WebElement parent = (WebElement)js.executeScript(function, textParent);
            // children holds only element children, not text nodes, and the driver returns that
            // collection as a list of WebElements.
            return (List<WebElement>)js.executeScript("var ar = new Array(); ar = arguments[0].children; return ar;",parent);
		}
	}

	//returns the next sibling of the element with the given text, or that element if it has none
	public static class ByTextSiblingPrev extends By{
		private final String textSibPrev;
		public ByTextSiblingPrev(String textSibPrev) {
            this.textSibPrev = textSibPrev;
		 }

		@Override
		public List<WebElement> findElements(SearchContext context) {
            WebDriver driver = CommonUtil.getDriver(context);
            JavascriptExecutor js = (JavascriptExecutor) driver;
            WebElement sibElement;
            WebElement el;
            // findElement throws NoSuchElementException when no element has this text. With
            // several matches the first in document order is used, which can be an ancestor whose
            // entire text is the same.
            sibElement = driver.findElement(new ByXPath("//*[.="+xpathLiteral(textSibPrev)+"]"));
            List<WebElement> obj = new ArrayList<WebElement>();
            // nextElementSibling skips text and comment nodes, so whitespace between tags does not
            // count as a sibling. The fallback means the result always holds exactly one element.
            String function = "if(arguments[0].nextElementSibling!==null){\r\n" + 
            		"    return arguments[0].nextElementSibling;\r\n" + 
            		"}else{\r\n" + 
            		"    return arguments[0];\r\n" + 
            		"}";
            el = (WebElement)js.executeScript(function,sibElement);
            obj.add(el);
            return obj;
		}
	}
	
	//returns the previous sibling of the element with the given text, or that element if it has none
	public static class ByTextSiblingNext extends By{
		private final String textSibNext;
		public ByTextSiblingNext(String textSibNext) {
            this.textSibNext = textSibNext;
		 }

		@Override
		public List<WebElement> findElements(SearchContext context) {
            WebDriver driver = CommonUtil.getDriver(context);
            JavascriptExecutor js = (JavascriptExecutor) driver;
            WebElement sibElement;
            WebElement el;
            // Finds the anchor element the same way as ByTextSiblingPrev, including the same
            // first-match rule and the same exception when nothing matches.
            sibElement = driver.findElement(new ByXPath("//*[.="+xpathLiteral(textSibNext)+"]"));
            List<WebElement> obj = new ArrayList<WebElement>();
            // previousElementSibling also skips text nodes. An element with no earlier sibling is
            // returned itself, so callers cannot tell the fallback from a real sibling.
            String function = "if(arguments[0].previousElementSibling!==null){\r\n" + 
            		"    return arguments[0].previousElementSibling;\r\n" + 
            		"}else{\r\n" + 
            		"    return arguments[0];\r\n" + 
            		"}";
            el = (WebElement)js.executeScript(function,sibElement);
            obj.add(el);
            return obj;
		}
	}

	//locator format: attributeName;attributeValue
	public static class ByAttribute extends By{
		private final String attribute;
		public ByAttribute(String attribute) {
            this.attribute = attribute;
		 }

		@Override
		public List<WebElement> findElements(SearchContext context) {
			// For "data-id;42", val is ["data-id","42"]. Java's split drops trailing empty
			// strings, so "data-id;" yields a single entry.
			String[] val = attribute.split(";");
			String function = "";
			// With a single entry, the script returns an empty string instead of an array, so no
			// attribute value is ever compared.
			if(val.length==1){
				function = "return '';";
			}else{
				// The script scans every element and every attribute, comparing the name and then
				// the value with JavaScript string equality. An element's attribute names are
				// unique, so each element is pushed at most once.
				function = "var allElements = new Array();\r\n" + 
						"var allElements = document.getElementsByTagName('*');\r\n" + 
						"var el = new Array();\r\n" + 
						"for(var i = 0;i<allElements.length;i++){\r\n" + 
						"	var allAttr = allElements[i].attributes;\r\n" + 
						"	for(var j = 0;j<allAttr.length;j++){\r\n" + 
						"		if(allAttr[j].name==arguments[0]){\r\n" + 
						"			if(allAttr[j].value==arguments[1]){\r\n" + 
						"				el.push(allElements[i]);	\r\n" + 
						"			}\r\n" + 
						"		}\r\n" + 
						"	}\r\n" + 
						"}\r\n" + 
						"return el;";
			}
            WebDriver driver = CommonUtil.getDriver(context);
            JavascriptExecutor js = (JavascriptExecutor) driver;
            // val is spread as the script arguments, so arguments[0] is the name and arguments[1]
            // the value. Any parts after a second semicolon are passed along but never read.
            return (List<WebElement>)js.executeScript(function, (Object[]) val);	
		}
	}
}
