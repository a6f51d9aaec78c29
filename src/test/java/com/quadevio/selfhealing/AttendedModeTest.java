/*
 * Drives attended-mode healing through a scripted console. System.in is swapped for fixed answers
 * and System.out for a buffer, then the test checks the element picked and the version stored. A
 * second test shows that, without attended mode, an unknown locator fails and nothing is stored.
 */
package com.quadevio.selfhealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;

/**
 * In attended mode the number typed on the console picks the element; without it a
 * never-seen element that is not found fails the script.
 */
public class AttendedModeTest extends SelfHealingTestBase {

	/**
	 * Standard input that hands over one typed line per read, as a console does.
	 */
	private static InputStream typed(String... lines) {
		// Hands out at most the rest of one line per read, so a reader that buffers its input
		// cannot take the second answer together with the first.
		return new InputStream() {
			private int line = 0;
			private int pos = 0;

			@Override
			public int read() {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0];
			}

			@Override
			public int read(byte[] b, int off, int len) {
				if (line >= lines.length)
					return -1;
				byte[] bytes = (lines[line] + "\n").getBytes(StandardCharsets.UTF_8);
				int n = Math.min(len, bytes.length - pos);
				System.arraycopy(bytes, pos, b, off, n);
				pos += n;
				if (pos == bytes.length) {
					line++;
					pos = 0;
				}
				return n;
			}
		};
	}

	@Test
	public void typedNumberPicksANeverSeenElementAfterNoneOfAbove() throws Exception {
		// With div ignored, None of above is listed as entry 2; the answers typed are 2, then 1,
		// and the input ends up picked.
		configure("SHAttendendMode=ON", "SHIgnoredTags=html;head;meta;script;style;title;link;body;div");
		open("<div><input id='a' name='only'></div>");
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setIn(typed("2", "1"));
		System.setOut(new PrintStream(console, true));
		WebElement picked;
		try {
			picked = driver.findElement(new BySelfHealing("missing", "ID"));
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertEquals("only", picked.getAttribute("name"));
		assertTrue(console.toString().contains("[2]- None of above"));
		// The pick is stored as version 1 of the missing locator's identifier, carrying the
		// input's id a.
		assertEquals(List.of("1 a"), query("SELECT VERSION||' '||ID FROM OBJECTSVERSIONS WHERE IDENTIFY='"
				+ identify("ID", "missing") + "'"));
	}

	@Test
	public void withoutAttendedModeANeverSeenElementNotFoundFailsAndStoresNothing() throws Exception {
		open("<input id='a'>");
		try {
			driver.findElement(new BySelfHealing("missing", "ID"));
			fail();
		} catch (NoSuchElementException e) {
			// Under the default configuration the lookup throws, and the version table stays
			// empty.
			assertEquals(List.of("0"), query("SELECT COUNT(*) FROM OBJECTSVERSIONS"));
		}
	}
}
