/*
 * Lets a console user pick the right web element when the scored candidates are not enough.
 * requestObjectFromUserResponse prints the candidates as numbered options and reads a choice. If
 * the user picks the final "none" option, it lists every HTML element of the search context and
 * asks again, throwing when that choice is also "none". The choice is kept in optionSelected
 * between selectOptionByList and objectExist, so a read must come before each check.
 */
package com.garrebex.attendedmode;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.exception.ObjectDontExistException;
import com.quadevio.log.LogCommon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.fusesource.jansi.AnsiConsole;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

public class AttendedMode {
	
	private final static Logger log = LogCommon.getLogger(AttendedMode.class.getName());
	
	private String optionSelected;
	private HashMap<WebElement, Double> candidateList;
	private SearchContext context;
	/**
	 * Filled only by showAllHTMLList, so objectExist(HTMLList) is valid only after that call.
	 */
	private HashMap<WebElement, Double> HTMLList;
	
	public AttendedMode(HashMap<WebElement, Double> list, SearchContext context, String identify) {
		this.candidateList=list;
		this.context = context;
	}
	
	public WebElement requestObjectFromUserResponse() throws ObjectDontExistException {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		log.info("Attended mode => Showing all selected candidates");
		showList(candidateList);
		selectOptionByList();
		// Any number above the list size, such as the extra "none" option, makes this false and
		// moves on to the full HTML list.
		if(objectExist(candidateList)) {
			return CommonUtil.getWebElement(candidateList, Integer.parseInt(optionSelected));
		} else {
			showAllHTMLList();
			selectOptionByList();
			if(objectExist(HTMLList)) {
				return CommonUtil.getWebElement(HTMLList, Integer.parseInt(optionSelected));
			} else {
				throw new ObjectDontExistException("Object does not exist");
			}
		}
	}
	
	public void showList(HashMap<WebElement, Double> list) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> HashMap<WebElement, Double>");
		Iterator<Map.Entry<WebElement, Double>> it = list.entrySet().iterator();
		// Only the first 200 characters of each element's outerHTML are printed, to keep one line
		// per option.
		int stringLimit = 200;
		int option = 1;
		while(it.hasNext()) {
			Map.Entry<WebElement, Double> e = it.next();
			WebElement obj = e.getKey();
			String scoring = String.valueOf(e.getValue());
			String stringWebElement = obj.getAttribute("outerHTML");
			if(stringLimit<stringWebElement.length()) {
				stringWebElement = stringWebElement.substring(0, stringLimit);
			}
			AnsiConsole.out.print("\u001b[32m[" + option + "]" + "\u001b[0m");
			AnsiConsole.out.print("\u001b[31m" + scoring + "\u001b[0m");
			AnsiConsole.out.print("===>\t");
			AnsiConsole.out.print("\u001b[36m" + stringWebElement + "\u001b[0m");
			AnsiConsole.out.println();
			option++;
		}
		// Last option lets the user say the object is not in the list
		AnsiConsole.out.print("\u001b[32m\n[" + option + "]" + "\u001b[0m");
		AnsiConsole.out.println("\u001b[31m- None of above. Object is not present in the list\u001b[0m");
	}
	
	public void showAllHTMLList() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		HTMLList = CommonUtil.getAllHTMLElementsWithoutAVFormat(context);
		showList(HTMLList);
	}
	
	public boolean objectExist(HashMap<WebElement, Double> list) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> HashMap<WebElement, Double>");
		// With 3 candidates, options 1 to 3 are elements and 4 is "none": input 3 gives 3 <= 3,
		// true; input 4 gives false.
		if(Integer.parseInt(optionSelected)<=list.entrySet().size()) {
			return true;
		}
		return false;
	}
	
	private void selectOptionByList() {
		Scanner inputRead = new Scanner(System.in);
		do {
			System.out.print("Choose the correct object from this candidate list: ");
			optionSelected = inputRead.nextLine();
			System.out.println("Option is: " + optionSelected);
		} while(!CommonUtil.isNumeric(optionSelected) || Integer.parseInt(optionSelected) <= 0);
	}

}
