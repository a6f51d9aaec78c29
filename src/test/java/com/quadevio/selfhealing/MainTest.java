/*
 * Captures what Main prints to standard output and checks the version banner; the previous
 * System.out is put back in finally even if main throws.
 */
package com.quadevio.selfhealing;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The version banner.
 */
public class MainTest {

	@Test
	public void printsVersionBanner() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The true flag flushes on each println, so the buffer holds the whole banner before it is
		// read.
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("SelfHealing version 1.0", printed.toString().trim());
	}
}
