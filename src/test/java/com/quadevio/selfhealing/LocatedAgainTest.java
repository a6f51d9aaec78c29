package com.quadevio.selfhealing;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;

/**
 * An element located again stores a version only when it changed, and at
 * SHMaxObjectVersions the oldest version goes first.
 */
public class LocatedAgainTest extends SelfHealingTestBase {

	@Test
	public void changedElementStoresNextVersionUpToTheCap() throws Exception {
		configure("SHMaxObjectVersions=2");
		open("<input name='q'>");
		By by = new BySelfHealing("//input[@name=\"q\"]", "XPATH");
		String versions = "SELECT VERSION||XPATH FROM OBJECTSVERSIONS WHERE IDENTIFY='" + identify("XPATH", "//input[@name=\"q\"]")
				+ "' ORDER BY VERSION";
		driver.findElement(by);
		driver.findElement(by);
		assertEquals(List.of("1/html[1]/body[1]/input[1]"), query(versions));

		// Another input before it moves the element
		String insert = "document.body.insertBefore(document.createElement('input'), document.body.firstChild);";
		((JavascriptExecutor) driver).executeScript(insert);
		driver.findElement(by);
		assertEquals(List.of("1/html[1]/body[1]/input[1]", "2/html[1]/body[1]/input[2]"), query(versions));
		((JavascriptExecutor) driver).executeScript(insert);
		driver.findElement(by);
		assertEquals(List.of("2/html[1]/body[1]/input[2]", "3/html[1]/body[1]/input[3]"), query(versions));
	}
}
