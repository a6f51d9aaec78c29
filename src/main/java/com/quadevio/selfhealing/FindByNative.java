/*
 * Finds web elements for a locator type name and locator string, returning them as a list whatever
 * the search mode. Each public finder pulls either a WebDriver or a RemoteWebElement out of the
 * search context through CommonUtil, preferring the driver, and hands it to the matching
 * doLocation overload. The driver path waits for presence through the shared CommonUtil.wait and
 * turns any failure into an empty list. The element path searches directly under that element and
 * lets Selenium exceptions reach the caller. Only the multi-element finder turns an empty result
 * into NoSuchElementException.
 */
package com.quadevio.selfhealing;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.log.LogCommon;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

/**
 * Class used to find with native functions some locator type and build the list.
 */
public class FindByNative {

	/** Log4j Logger */
	private static final Logger log = LogCommon.getLogger(FindByNative.class.getName());

	/**
	 * Method to return the locator object with found list.
	 * 
	 * @param context     Context of search
	 * @param typeLocator Type of locator
	 * @param locator     Target element
	 * @return Object locator built with found element
	 */
	public List<WebElement> findElementByNative(SearchContext context, String typeLocator, String locator) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext, " + "typeLocator="
				+ typeLocator + ", " + "locator=" + locator);
		// Starts empty so that a context yielding neither a driver nor a remote element returns an
		// empty list rather than null.
		List<WebElement> objList = new ArrayList<WebElement>();
		// The driver is checked first, so a context that yields both is always searched through
		// the driver path.
		if (CommonUtil.getDriver(context) == null) {
			if (CommonUtil.getRemoteWebElement(context) == null) {
				log.debug("Driver null, WebElement null");
			} else {
				log.debug("RemoteWebElement ready");
				RemoteWebElement remoteDriver = CommonUtil.getRemoteWebElement(context);
				// Single-element mode: on this path a missing element raises Selenium's
				// NoSuchElementException from findElement, and nothing here catches it.
				objList = doLocation(remoteDriver, typeLocator, locator, false);
			}
		} else {
			log.debug("Driver ready");
			WebDriver driver = CommonUtil.getDriver(context);
			objList = doLocation(driver, typeLocator, locator, false);
		}
		return objList;
	}

	/**
	 * Method to return the locator object with found list.
	 * 
	 * @param context     Context of search
	 * @param typeLocator Type of locator
	 * @param locator     Target element
	 * @return Object locator built with found element list
	 */
	public List<WebElement> findElementsByNative(SearchContext context, String typeLocator, String locator) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext, " + "typeLocator="
				+ typeLocator + ", " + "locator=" + locator);
		// Left null so that the check below also covers the case where no driver or element could
		// be obtained.
		List<WebElement> elementsFromSelenium = null;
		if (CommonUtil.getDriver(context) == null) {
			if (CommonUtil.getRemoteWebElement(context) == null) {
				log.debug("Driver null, WebElement null");
			} else {
				log.debug("RemoteWebElement ready");
				RemoteWebElement remoteDriver = CommonUtil.getRemoteWebElement(context);
				elementsFromSelenium = doLocation(remoteDriver, typeLocator, locator, true);
			}
		} else {
			log.debug("Driver ready");
			WebDriver driver = CommonUtil.getDriver(context);
			elementsFromSelenium = doLocation(driver, typeLocator, locator, true);
		}
		// Unlike the single-element finder, an empty or absent result is reported as
		// NoSuchElementException, so callers get either a non-empty list or an exception.
		if (elementsFromSelenium == null || elementsFromSelenium.isEmpty()) {
			log.debug("there are no more elements in the enumeration");
			throw new NoSuchElementException("Element not found");
		}
		return elementsFromSelenium;
	}

	/**
	 * Method to return the locator (webElement or elementList) with found WebDriver
	 * driver.
	 * 
	 * @param driver       WebDriver driver to use in searches
	 * @param typeLocator  Type of locator
	 * @param locator      Target element
	 * @param findElements Single element or object list
	 * @return Object locator built with found element
	 */
	public static List<WebElement> doLocation(WebDriver driver, String typeLocator, String locator,
			boolean findElements) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> WebDriver, " + "typeLocator=" + typeLocator
				+ ", " + "locator=" + locator + ", " + "findElements=" + findElements);
		// Only used to build the log message for an unsupported locator type.
		String msgError;
		List<WebElement> objList = new ArrayList<WebElement>();
		// The whole switch is guarded, so a wait timeout, an invalid locator or a null typeLocator
		// (switch on null throws NullPointerException) all end in the empty list being returned.
		try {
			// Matching is exact and case-sensitive: "ID" works, "id" falls to the default branch
			// and returns an empty list.
			switch (typeLocator) {
			case "ID":
				log.debug("Id locator");
				By.ById bId = new By.ById(locator);
				if (!findElements) {
					// presenceOfElementLocated makes the wait poll until the element is in the
					// DOM, not necessarily visible; the single result is wrapped into the list so
					// both modes share one return type.
					objList.add(CommonUtil.wait.until(ExpectedConditions.presenceOfElementLocated(bId)));
				} else {
					// In list mode the list returned by the wait replaces the fresh ArrayList, so
					// the caller receives that list rather than a copy.
					objList = CommonUtil.wait.until(ExpectedConditions.presenceOfAllElementsLocatedBy(bId));
				}
				break;
			case "CSSSELECTOR":
				log.debug("CssSelector locator");
				By.ByCssSelector bCssSel = new By.ByCssSelector(locator);
				if (!findElements) {
					objList.add(CommonUtil.wait.until(ExpectedConditions.presenceOfElementLocated(bCssSel)));
				} else {
					objList = CommonUtil.wait.until(ExpectedConditions.presenceOfAllElementsLocatedBy(bCssSel));
				}
				break;
			case "XPATH":
				log.debug("Xpath locator");
				By.ByXPath bXpath = new By.ByXPath(locator);
				if (!findElements) {
					objList.add(CommonUtil.wait.until(ExpectedConditions.presenceOfElementLocated(bXpath)));
				} else {
					objList = CommonUtil.wait.until(ExpectedConditions.presenceOfAllElementsLocatedBy(bXpath));
				}
				break;
			case "LINKTEXT":
				log.debug("Linktext locator");
				By.ByLinkText bLink = new By.ByLinkText(locator);
				if (!findElements) {
					objList.add(CommonUtil.wait.until(ExpectedConditions.presenceOfElementLocated(bLink)));
				} else {
					objList = CommonUtil.wait.until(ExpectedConditions.presenceOfAllElementsLocatedBy(bLink));
				}
				break;
			case "PARTIALLINKTEXT":
				log.debug("PartialLinktext locator");
				By.ByPartialLinkText bPartialLink = new By.ByPartialLinkText(locator);
				if (!findElements) {
					objList.add(CommonUtil.wait.until(ExpectedConditions.presenceOfElementLocated(bPartialLink)));
				} else {
					objList = CommonUtil.wait.until(ExpectedConditions.presenceOfAllElementsLocatedBy(bPartialLink));
				}
				break;
			case "NAME":
				log.debug("Name locator");
				By.ByName bName = new By.ByName(locator);
				if (!findElements) {
					objList.add(CommonUtil.wait.until(ExpectedConditions.presenceOfElementLocated(bName)));
				} else {
					objList = CommonUtil.wait.until(ExpectedConditions.presenceOfAllElementsLocatedBy(bName));
				}
				break;
			case "TAGNAME":
				log.debug("TagName locator");
				By.ByTagName bTag = new By.ByTagName(locator);
				if (!findElements) {
					objList.add(CommonUtil.wait.until(ExpectedConditions.presenceOfElementLocated(bTag)));
				} else {
					objList = CommonUtil.wait.until(ExpectedConditions.presenceOfAllElementsLocatedBy(bTag));
				}
				break;
			case "CLASSNAME":
				log.debug("ClassName locator");
				By.ByClassName bClass = new By.ByClassName(locator);
				if (!findElements) {
					objList.add(CommonUtil.wait.until(ExpectedConditions.presenceOfElementLocated(bClass)));
				} else {
					objList = CommonUtil.wait.until(ExpectedConditions.presenceOfAllElementsLocatedBy(bClass));
				}
				break;
			// Unknown types only log an error; the caller still gets the empty list, which
			// findElementsByNative then turns into NoSuchElementException.
			default:
				msgError = "This type locator " + typeLocator + " can't search with Selenium, "
						+ "please use native functions";
				log.error(msgError);
			}
		} catch (Exception e) {
			log.debug("Element not found");
		}
		return objList;
	}

	/**
	 * Method to return the locator (webElement or elementList) with found
	 * RemoteWebElement driver.
	 * 
	 * @param driver       RemoteWebElement driver to use in searches
	 * @param typeLocator  Type of locator
	 * @param locator      Target element
	 * @param findElements boolean to know if we want single element or object list
	 * @return Object locator built with found element
	 */
	public static List<WebElement> doLocation(RemoteWebElement driver, String typeLocator, String locator,
			boolean findElements) {
		// The log prefix says WebDriver although this overload receives a RemoteWebElement, so log
		// lines from both paths look alike.
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> WebDriver, " + "typeLocator=" + typeLocator
				+ ", " + "locator=" + locator + ", " + "findElements=" + findElements);
		String msgError;
		List<WebElement> objList = new ArrayList<WebElement>();
		// No try block here, so a null typeLocator or a failed single search propagates out to the
		// public finder and on to its caller.
		switch (typeLocator) {
		case "ID":
			log.debug("Id locator");
			By.ById bId = new By.ById(locator);
			if (!findElements) {
				// Searches only inside this element's subtree and without the shared wait;
				// findElement throws NoSuchElementException immediately if nothing matches.
				objList.add(driver.findElement(bId));
			} else {
				// findElements returns an empty list when nothing matches instead of throwing,
				// which is why findElementsByNative checks for emptiness itself.
				objList = driver.findElements(bId);
			}
			break;
		case "CSSSELECTOR":
			log.debug("CssSelector locator");
			By.ByCssSelector bCssSel = new By.ByCssSelector(locator);
			if (!findElements) {
				objList.add(driver.findElement(bCssSel));
			} else {
				objList = driver.findElements(bCssSel);
			}
			break;
		case "XPATH":
			log.debug("Xpath locator");
			By.ByXPath bXpath = new By.ByXPath(locator);
			if (!findElements) {
				objList.add(driver.findElement(bXpath));
			} else {
				objList = driver.findElements(bXpath);
			}
			break;
		case "LINKTEXT":
			log.debug("Linktext locator");
			By.ByLinkText bLink = new By.ByLinkText(locator);
			if (!findElements) {
				objList.add(driver.findElement(bLink));
			} else {
				objList = driver.findElements(bLink);
			}
			break;
		case "PARTIALLINKTEXT":
			log.debug("PartialLinktext locator");
			By.ByPartialLinkText bPartialLink = new By.ByPartialLinkText(locator);
			if (!findElements) {
				objList.add(driver.findElement(bPartialLink));
			} else {
				objList = driver.findElements(bPartialLink);
			}
			break;
		case "NAME":
			log.debug("Name locator");
			By.ByName bName = new By.ByName(locator);
			if (!findElements) {
				objList.add(driver.findElement(bName));
			} else {
				objList = driver.findElements(bName);
			}
			break;
		case "TAGNAME":
			log.debug("TagName locator");
			By.ByTagName bTag = new By.ByTagName(locator);
			if (!findElements) {
				objList.add(driver.findElement(bTag));
			} else {
				objList = driver.findElements(bTag);
			}
			break;
		case "CLASSNAME":
			log.debug("ClassName locator");
			By.ByClassName bClass = new By.ByClassName(locator);
			if (!findElements) {
				objList.add(driver.findElement(bClass));
			} else {
				objList = driver.findElements(bClass);
			}
			break;
		// Same fallback as the WebDriver overload: an unsupported type yields an empty list plus
		// an error log.
		default:
			msgError = "This type locator " + typeLocator + " can't search with Selenium, "
					+ "please use native functions";
			log.error(msgError);
		}
		return objList;
	}
}
