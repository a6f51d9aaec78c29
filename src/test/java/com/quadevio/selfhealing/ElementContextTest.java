/*
 * Checks that a self-healing locator run from inside a found element searches only below it, so
 * the second form's input is returned and recorded.
 */
package com.quadevio.selfhealing;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * A locator used inside an element searches below it.
 */
public class ElementContextTest extends SelfHealingTestBase {

	@Test
	public void locatorInsideAnElementFindsBelowIt() throws Exception {
		open("<form id='one'><input class='field' name='a'></form><form id='two'><input class='field' name='b'></form>");
		WebElement form = driver.findElement(By.id("two"));
		WebElement found = form.findElement(new BySelfHealing("field", "CLASSNAME"));
		assertEquals("b", found.getAttribute("name"));
		// The single stored version names input 'b', which shows the record was taken from the
		// element found under form two, not from the page's first match.
		assertEquals(List.of("1 b"), query("SELECT VERSION||' '||NAME FROM OBJECTSVERSIONS WHERE IDENTIFY='"
				+ identify("CLASSNAME", "field") + "'"));
	}
}
