/*
 * Runs every extended BySelfHealing locator against one fixed login form and checks which element
 * each one returns. It also checks that a lookup by title heals once the title changes. PAGE holds
 * a %s that sets the email input's title, so one page can be opened before and after a change.
 */
package com.quadevio.selfhealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Rectangle;

/**
 * Each extended locator of BySelfHealing finds its element, and heals like the native
 * ones.
 */
public class ExtendedLocatorsTest extends SelfHealingTestBase {

	/**
	 * The page carries one element for each extended locator: a typed input with a value, title
	 * and data attribute, an image, a link, spans beside a bold element, a nested italic element,
	 * and a text holding a quote.
	 */
	private static final String PAGE = "<form action='/login/submit'>"
			+ "<input type='email' id='mail' value='me@x.org' title='%s' data-test='login'>"
			+ "<img id='logo' src='logo.png' alt='Logo' width='20' height='20'> <a id='help' href='/help'>Help</a>"
			+ "<p><span>Before</span><b id='mid'>Bold</b><span>After</span></p><div><i id='child'>x</i></div><u id='quote'>It's</u></form>";

	/**
	 * Every locator called through this helper is recorded with this method's name in its
	 * identifier, not the test method's name.
	 */
	private String id(By by) {
		return driver.findElement(by).getAttribute("id");
	}

	@Test
	public void eachExtendedLocatorFindsItsElement() throws Exception {
		open(String.format(PAGE, "Mail"));
		Rectangle mid = driver.findElement(By.id("mid")).getRect();
		// Aims at the centre of the bold element's box, computed with integer halves, so the
		// position lookup must land on 'mid'.
		assertEquals("mid", id(BySelfHealing.position(String.valueOf(mid.x + mid.width / 2),
				String.valueOf(mid.y + mid.height / 2))));
		assertEquals("mail", id(BySelfHealing.type("email")));
		assertEquals("help", id(BySelfHealing.href("/help")));
		assertEquals("logo", id(BySelfHealing.src("logo.png")));
		assertEquals("logo", id(BySelfHealing.alt("Logo")));
		assertEquals("mail", id(BySelfHealing.title("Mail")));
		assertEquals("mid", id(BySelfHealing.text("Bold")));
		assertEquals("mail", id(BySelfHealing.value("me@x.org")));
		// The form is found from "login" although its action attribute is '/login/submit'.
		assertEquals("FORM", driver.findElement(BySelfHealing.action("login")).getTagName().toUpperCase());
		assertEquals("mid", id(BySelfHealing.textSiblingPrev("Before")));
		assertEquals("mid", id(BySelfHealing.textSiblingNext("After")));
		assertEquals("child", id(BySelfHealing.textParent("x")));
		// A text that no element has finds nothing, whatever the lookup before found
		assertTrue(driver.findElements(BySelfHealing.textParent("none")).isEmpty());
		// A text holding a single quote is still found.
		assertEquals("quote", id(BySelfHealing.text("It's")));
		assertEquals("mail", id(BySelfHealing.attribute("data-test", "login")));
		// Fourteen rows: one for each of the fourteen lookups that found an element, counted from
		// position through attribute; the textParent("none") lookup found nothing and added no
		// row.
		assertEquals(List.of("14"), query("SELECT COUNT(*) FROM OBJECTSVERSIONS"));
	}

	@Test
	public void brokenExtendedLocatorIsHealed() throws Exception {
		// The first visit records version 1 with the title 'Mail'; the page then changes it to
		// 'E-mail', so the same locator is broken on the second visit.
		open(String.format(PAGE, "Mail"));
		id(BySelfHealing.title("Mail"));
		open(String.format(PAGE, "E-mail"));
		assertEquals("mail", id(BySelfHealing.title("Mail")));
		// Located from id(By), so that method names the identifier
		assertEquals(List.of("1 Mail", "2 E-mail"), query("SELECT VERSION||' '||TITLE FROM OBJECTSVERSIONS WHERE IDENTIFY='"
				+ getClass().getName() + "idTITLEMail' ORDER BY VERSION"));
	}
}
