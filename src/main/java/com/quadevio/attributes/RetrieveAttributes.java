/*
 * Reads the attributes of one live element by running a single JavaScript snippet through the
 * element's own driver, getting every value back as a string. readAttributes copies that map into
 * an AttributesList column by column. When images are requested, it also has NearBy crop around
 * the element and fills four text columns with Tesseract OCR. The single-value accessors rerun the
 * whole script on each call, so they report the page as it is then, not what readAttributes
 * stored. Script or driver failures are logged and give empty results instead of exceptions.
 */
package com.quadevio.attributes;

import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;

import org.apache.log4j.Logger;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WrapsDriver;

/**
 * Reads the attributes of one element from the live page. The accessors read the element when
 * they are called; readAttributes fills the AttributesList stored in the golden master.
 */
public class RetrieveAttributes {

	private static final Logger log = LogCommon.getLogger(RetrieveAttributes.class.getName());

	/**
	 * Computes in the page every attribute the WebElement API has no call for. Each value is
	 * returned as a string, "" when absent.
	 */
	private static final String READ_SCRIPT = "var e=arguments[0],d=document,p=e.parentElement,r=e.getBoundingClientRect(),o={};"
			+ "function a(n){var v=e.getAttribute(n);return v==null?'':v;}"
			+ "function t(x){return x==null?'':x.textContent;}"
			+ "function c(n,v){var k=0,l=d.getElementsByTagName('*');if(v=='')return 0;"
			+ "for(var i=0;i<l.length;i++){if(l[i].getAttribute(n)==v)k++;}return k;}"
			+ "var xs=[],cs=[];for(var n=e;n&&n.nodeType==1;n=n.parentElement){var i=1,j=1;"
			+ "for(var m=n.previousElementSibling;m;m=m.previousElementSibling){j++;if(m.tagName==n.tagName)i++;}"
			+ "var g=n.tagName.toLowerCase();xs.unshift(g+'['+i+']');cs.unshift(n.parentElement?g+':nth-child('+j+')':g);}"
			+ "var l=0;for(var m=e.previousElementSibling;m;m=m.previousElementSibling)l++;"
			+ "o.ID=a('id');o.NAME=a('name');o.CLASS=a('class');o.XPATH='/'+xs.join('/');o.CSSSELECTOR=cs.join(' > ');"
			+ "o.POSX=Math.round(r.left+window.scrollX);o.POSY=Math.round(r.top+window.scrollY);"
			+ "o.WIDTH=Math.round(r.width);o.HEIGHT=Math.round(r.height);"
			+ "o.POSITION=Math.round(r.left+r.width/2)+';'+Math.round(r.top+r.height/2);"
			+ "o.TAG=e.tagName.toLowerCase();o.TYPE=a('type');o.CHILDNUMBER=e.children.length;"
			+ "o.SIBLINGSNUMBER=p?p.children.length-1:0;o.NUMSIBLINGL=l;o.NUMSIBLINGR=o.SIBLINGSNUMBER-l;"
			+ "o.CONTENTEDITABLE=e.isContentEditable;o.ENABLED=!e.disabled;"
			+ "o.HREF=a('href');o.SRC=a('src');o.ALT=a('alt');o.TITLE=a('title');o.TEXT=e.textContent;"
			+ "o.TEXTLENGTH=o.TEXT.length;o.MAXLENGTH=a('maxlength');o.SIZE=a('size');o.COLOR=getComputedStyle(e).color;"
			+ "o.ACTION=a('action');o.ROWS=a('rows');o.COLS=a('cols');o.REQUIRED=e.hasAttribute('required');"
			+ "o.READONLY=e.hasAttribute('readonly');o.VALUE=a('value');"
			+ "o.TOTALIDS=c('id',o.ID);o.ISIDUNIQUE=o.TOTALIDS==1;o.TOTALNAMES=c('name',o.NAME);o.ISNAMEUNIQUE=o.TOTALNAMES==1;"
			+ "o.TOTALCLASSNAME=c('class',o.CLASS);o.ISCLASSUNIQUE=o.TOTALCLASSNAME==1;"
			+ "o.LINKTEXT=o.TAG=='a'?e.innerText.trim():'';o.NUMATTRIBUTES=e.attributes.length;"
			+ "o.TEXTSIBLINGPREV=t(e.previousElementSibling);o.TEXTSIBLINGNEXT=t(e.nextElementSibling);"
			+ "o.TEXTPARENT=p?p.innerText:'';for(var k in o)o[k]=String(o[k]);return o;";

	private SearchContext context;
	private WebElement element;
	private String identify;
	private NearBy nearBy = new NearBy();
	private AttributesList attributeList = new AttributesList();

	public RetrieveAttributes(SearchContext context, WebElement element, String identify) {
		this.context = context;
		this.element = element;
		this.identify = identify;
	}

	public NearBy getNearBy() {
		return nearBy;
	}

	public AttributesList getAttributeList() {
		return attributeList;
	}

	/**
	 * Fills the attribute list from the live element
	 *
	 * @param images true to crop the element images from the screenshot the caller took and read
	 *               the text around the element
	 */
	public void readAttributes(boolean images) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> images=" + images + ", identify=" + identify);
		Map<String, String> values = read();
		// Walks NAMES rather than the map, so columns the script never produces (LEFTTEXT to
		// BOTTOMTEXT) reach set as null and are stored as ""; after a failed read every column is
		// stored as "". POSITION, which is no column, is dropped.
		for (String name : AttributesList.NAMES) {
			attributeList.set(name, values.get(name));
		}
		if (images) {
			// Coordinates are the script's rounded page values, scroll offset included, passed as
			// strings such as "120".
			nearBy.createImages(context, get(values, "POSX"), get(values, "POSY"), get(values, "WIDTH"),
					get(values, "HEIGHT"), element);
			// OCR runs only when NearBy produced a first image path; otherwise the four text
			// columns keep "".
			if (!nearBy.getNearbyImg1().isEmpty()) {
				// A new Tesseract engine is built for each read, pointed at the configured
				// language data.
				ITesseract tesseract = new Tesseract();
				tesseract.setDatapath(PropertiesManager.tessDataPath);
				attributeList.set("LEFTTEXT", nearBy.getTextFromImage(tesseract, new File(nearBy.getNearbyImg4())).trim());
				attributeList.set("TOPTEXT", nearBy.getTextFromImage(tesseract, new File(nearBy.getNearbyImg2())).trim());
				attributeList.set("RIGHTTEXT", nearBy.getTextFromImage(tesseract, new File(nearBy.getNearbyImg6())).trim());
				attributeList.set("BOTTOMTEXT", nearBy.getTextFromImage(tesseract, new File(nearBy.getNearbyImg8())).trim());
			}
		}
		log.debug("Attributes read => " + attributeList.toListAttributes());
	}

	/**
	 * Runs READ_SCRIPT on the element; any failure gives an empty map
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> read() {
		try {
			// The script builds XPATH from tag[i] steps, where i counts earlier siblings with the
			// same tag, and CSSSELECTOR from nth-child steps counting all earlier element
			// siblings, with a bare root step. With four children under the parent and the element
			// second, SIBLINGSNUMBER is 3, NUMSIBLINGL 1 and NUMSIBLINGR 2. The TOTAL counts are 0
			// for an empty value, so an element without id is never unique. String() on every
			// value lets the result be cast to a map of strings.
			return (Map<String, String>) js().executeScript(READ_SCRIPT, element);
		} catch (Exception e) {
			log.error("Can't read the element attributes");
			log.debug(CommonUtil.getStackTraceException(e));
			return new HashMap<String, String>();
		}
	}

	private JavascriptExecutor js() {
		// Casting to WrapsDriver and then JavascriptExecutor throws ClassCastException when the
		// element or its driver lacks either type; both callers make this call inside their try,
		// so that becomes an empty result.
		return (JavascriptExecutor) ((WrapsDriver) element).getWrappedDriver();
	}

	private static String get(Map<String, String> values, String name) {
		return CommonUtil.nullToStr(values.get(name));
	}

	private String get(String name) {
		// Each accessor runs the full script once, so reading several values costs one browser
		// round trip each.
		return get(read(), name);
	}

	public String id() {
		return get("ID");
	}

	public String name() {
		return get("NAME");
	}

	public String className() {
		return get("CLASS");
	}

	public String absoluteXpath() {
		return get("XPATH");
	}

	public String cssSelector() {
		return get("CSSSELECTOR");
	}

	public String linkText() {
		return get("LINKTEXT");
	}

	public String tagName() {
		return get("TAG");
	}

	/**
	 * @return the viewport point at the centre of the element, as "x;y"
	 */
	public String getPosition() {
		// The centre is taken from getBoundingClientRect without scroll offset; left 10 and width
		// 81 give x = round(50.5) = 51.
		return get("POSITION");
	}

	public String href() {
		return get("HREF");
	}

	public String src() {
		return get("SRC");
	}

	public String alt() {
		return get("ALT");
	}

	public String title() {
		return get("TITLE");
	}

	public String text() {
		return get("TEXT");
	}

	public String value() {
		return get("VALUE");
	}

	public String action() {
		return get("ACTION");
	}

	public String textSiblingPrev() {
		return get("TEXTSIBLINGPREV");
	}

	public String textSiblingNext() {
		return get("TEXTSIBLINGNEXT");
	}

	public String textParent() {
		return get("TEXTPARENT");
	}

	public String type() {
		return get("TYPE");
	}

	/**
	 * @param attribute "name;value", as BySelfHealing.attribute stores it
	 * @return the current value of the attribute name, "" when absent
	 */
	public String getAttributeValue(String attribute) {
		try {
			// Only the text before the first ';' is used as the name, so "data-a;old" reads
			// data-a; a string without ';' is used whole.
			return CommonUtil.nullToStr((String) js().executeScript("return arguments[0].getAttribute(arguments[1]);",
					element, attribute.split(";")[0]));
		} catch (Exception e) {
			log.debug(CommonUtil.getStackTraceException(e));
			return "";
		}
	}
}
