/*
 * Checks how a broken locator is healed. If the stored absolute xpath still leads to an element,
 * that element is taken as it is; otherwise candidates are scored by Hamming distance. With
 * SHTraining=ON the Hamming weights move after a healing, and with SHExhaustiveLocation=ON even a
 * working locator is narrowed to one scored candidate. FORM's %s sets the username input's id, so
 * reopening it with another id breaks an ID locator.
 */
package com.quadevio.selfhealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.List;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * A broken locator healed from the last stored value or by Hamming candidate
 * scoring, Hamming training, and exhaustive location.
 */
public class HealingTest extends SelfHealingTestBase {

	private static final String FORM = "<form><div>User</div><input id='%s' name='user'><div>Password</div>"
			+ "<input id='password' name='pass' type='password'><button>Sign in</button></form>";

	/**
	 * Builds a query listing "VERSION value" for one column of the given locator's records,
	 * ordered by version; the identifier is that of the running test method.
	 */
	private String versions(String type, String locator, String column) {
		return "SELECT VERSION||' '||" + column + " FROM OBJECTSVERSIONS WHERE IDENTIFY='" + identify(type, locator)
				+ "' ORDER BY VERSION";
	}

	@Test
	public void brokenLocatorFoundWithTheLastStoredValue() throws Exception {
		open("<input class='a' name='q'>");
		driver.findElement(new BySelfHealing("//input[@class=\"a\"]", "XPATH"));
		// The stored absolute xpath now leads to another input, which is taken as it is
		open("<input class='x' name='other'><input class='b' name='q'>");
		WebElement found = driver.findElement(new BySelfHealing("//input[@class=\"a\"]", "XPATH"));
		assertEquals("other", found.getAttribute("name"));
		// Version 1 recorded the input named q; the healing stored version 2 for the input named
		// other.
		assertEquals(List.of("1 q", "2 other"), query(versions("XPATH", "//input[@class=\"a\"]", "NAME")));
	}

	@Test
	public void brokenLocatorHealedByHammingCandidateScoring() throws Exception {
		open(String.format(FORM, "username"));
		driver.findElement(new BySelfHealing("username", "ID"));
		open(String.format(FORM, "user-name"));
		WebElement healed = driver.findElement(new BySelfHealing("username", "ID"));
		// With the id changed from 'username' to 'user-name', scoring picks the input that kept
		// its name and position.
		assertEquals("user-name", healed.getAttribute("id"));
		assertEquals(List.of("1 username", "2 user-name"), query(versions("ID", "username", "ID")));
		// Without training, the ID weight stays at its initial 0.05 after the healing.
		assertEquals(List.of("0.05"), query("SELECT ROUND(ID, 2) FROM WEIGHTSOBJECT"));
	}

	@Test
	public void anElementTooWideToCropKeepsNoImageOfAnotherCandidate() throws Exception {
		// At 2000px the input is wider than the 1024px browser window set in newDriver.
		String page = "<input id='%s' style='width:2000px'><button>b</button>";
		open(String.format(page, "a"));
		driver.findElement(new BySelfHealing("a", "ID"));
		open(String.format(page, "b"));
		assertEquals("b", driver.findElement(new BySelfHealing("a", "ID")).getAttribute("id"));
		// IS NULL gives 1 for both versions, so neither the first record nor the healed one holds
		// an object image.
		assertEquals(List.of("1 1", "2 1"), query("SELECT VERSION||' '||(IMG_OBJECT IS NULL) FROM OBJECTSVERSIONS ORDER BY VERSION"));
	}

	@Test
	public void trainingModeMovesHammingWeightsAfterAHealing() throws Exception {
		configure("SHTraining=ON");
		open(String.format(FORM, "username"));
		driver.findElement(new BySelfHealing("username", "ID"));
		open(String.format(FORM, "user-name"));
		driver.findElement(new BySelfHealing("username", "ID"));
		// NAME matched across the versions, ID did not
		List<String> weights = query("SELECT ROUND(NAME, 2)||' '||ROUND(ID, 2) FROM WEIGHTSOBJECT");
		// One weights row exists for the one identifier located.
		assertEquals(1, weights.size());
		// With training on, the weights no longer both sit at 0.05 after the healing.
		assertNotEquals("0.05 0.05", weights.get(0));
		String[] nameAndId = weights.get(0).split(" ");
		// NAME and ID must end with different weights, since one matched across versions and the
		// other did not.
		assertNotEquals(nameAndId[0], nameAndId[1]);
	}

	@Test
	public void exhaustiveLocationScoresCandidatesForAWorkingLocator() throws Exception {
		open("<input class='field' name='first'><input class='field' name='second'>");
		By by = new BySelfHealing("field", "CLASSNAME");
		// Without exhaustive location, the class locator returns both inputs as the browser finds
		// them.
		assertEquals(2, driver.findElements(by).size());
		configure("SHExhaustiveLocation=ON");
		List<WebElement> found = driver.findElements(by);
		// With exhaustive location on, only one element comes back, and it is the first input.
		assertEquals(1, found.size());
		assertEquals("first", found.get(0).getAttribute("name"));
	}
}
