package com.quadevio.selfhealing;

import java.util.List;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Class interface to used in SelfHealing process. Every class that implements this interface must implement the find method.
 */
public interface ILocationStrategy {
	
	/**
	 * Method to implement the element search.
	 * 
	 * @param target Name of the element to search in GoldenMaster.
	 * @param context Information from the driver and context in which the search is performed.
	 * @return List of elements found.
	 */
	public List<WebElement> find(String target, SearchContext context); 

}
