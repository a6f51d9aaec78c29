/*
 * Checks what the first location of an element stores in the object repository. That covers the
 * element's attributes and absolute xpath, its cut images, the text read above it, and the initial
 * Hamming weights. It also checks that golden masters are kept per calling method, and that
 * elements whose images can't be taken are still recorded.
 */
package com.quadevio.selfhealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.openqa.selenium.WebElement;

/**
 * The first location of an element records version 1 of its golden master.
 */
public class FirstLocationTest extends SelfHealingTestBase {

	@Test
	public void firstLocationRecordsVersionOneAndInitialisesHamming() throws Exception {
		open("<form><div>Name</div><input id='username' name='user' class='field'> <button>Go</button></form>");
		WebElement found = driver.findElement(new BySelfHealing("username", "ID"));
		assertEquals("user", found.getAttribute("name"));

		String where = " FROM OBJECTSVERSIONS WHERE IDENTIFY='" + identify("ID", "username") + "'";
		assertEquals(List.of("1"), query("SELECT VERSION" + where));
		// One input with id 'username' on the page gives TOTALIDS 1 and ISIDUNIQUE true, and the
		// xpath is absolute, with an index at every step.
		assertEquals(List.of("username|user|field|input|/html[1]/body[1]/form[1]/input[1]|1|true"),
				query("SELECT ID||'|'||NAME||'|'||CLASS||'|'||TAG||'|'||XPATH||'|'||TOTALIDS||'|'||ISIDUNIQUE" + where));
		for (String image : new String[] { "IMG_OBJECT", "NEARBY_IMG1", "NEARBY_IMG5", "NEARBY_IMG9" }) {
			// Each image column named in the array must hold a non-empty value for the located
			// input.
			assertTrue(image, Integer.parseInt(query("SELECT LENGTH(" + image + ")" + where).get(0)) > 0);
		}
		// The word above the input is read from its top tile
		assertEquals(List.of("Name"), query("SELECT TOPTEXT" + where));
		// The standard weight for NEARBY_IMG9 on INPUT elements is 0.05, and the element's own ID
		// weight starts at that same value, with MAXWEIGHT at 2.8.
		assertEquals(List.of("0.05"), query("SELECT ROUND(NEARBY_IMG9, 2) FROM STANDARDWEIGHTS WHERE OBJECTTYPE='INPUT'"));
		assertEquals(List.of("2.8|0.05"), query("SELECT ROUND(MAXWEIGHT, 2)||'|'||ROUND(ID, 2) FROM WEIGHTSOBJECT WHERE IDENTIFY='"
				+ identify("ID", "username") + "'"));
	}

	@Test
	public void eachCallingMethodKeepsItsOwnGoldenMaster() throws Exception {
		open("<input id='username'>");
		driver.findElement(new BySelfHealing("username", "ID"));
		locateFromAnotherMethod();
		// Rows are in insertion order; the second identifier carries the helper's method name, so
		// the same locator gets two separate records.
		assertEquals(List.of(identify("ID", "username"), getClass().getName() + "locateFromAnotherMethodIDusername"),
				query("SELECT IDENTIFY FROM OBJECTSVERSIONS ORDER BY ROWID"));
	}

	private void locateFromAnotherMethod() {
		driver.findElement(new BySelfHealing("username", "ID"));
	}

	@Test
	public void elementsWhoseImagesCantBeCutOrWrittenAreStillRecorded() throws Exception {
		// The zero-sized, absolutely placed div gives an element with no area to cut an image
		// from.
		open("<div id='empty' style='position:absolute;left:20px;top:30px;width:0;height:0'></div><input id='q'>");
		driver.findElement(new BySelfHealing("empty", "ID"));
		// No tile can be written where the temp folder is a file
		File temp = new File(tmp.getRoot(), "root/temp");
		// Deleting the temp folder and creating a file of the same name must both succeed, or the
		// test's premise fails.
		assertTrue(temp.delete() && temp.createNewFile());
		driver.findElement(new BySelfHealing("q", "ID"));
		// Both elements get a row even though neither could have its tiles written.
		assertEquals(List.of("empty", "q"), query("SELECT ID FROM OBJECTSVERSIONS ORDER BY ROWID"));
	}
}
