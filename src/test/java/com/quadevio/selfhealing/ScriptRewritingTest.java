/*
 * Compiles a small test script that uses BySelfHealing.title twice, then runs it twice in a
 * separate JVM with script updating on. The first run records the button by its title 'Sign in'.
 * The second run finds the title changed to 'Log in', heals, rewrites the script's source and
 * recompiles it into the class folder. The checks then look at the source lines, the repository
 * rows and the class file bytes.
 */
package com.quadevio.selfhealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * After a healing, the calling script's source gets the healed value and is recompiled
 * into its class folder. The script is a JUnit test run by JUnitCore in its own JVM, as users run
 * it, with stubs/ first on PATH.
 */
public class ScriptRewritingTest extends SelfHealingTestBase {

	/**
	 * The same locator text appears twice: once in a static field and once inside signIn. Only the
	 * second one runs a lookup. The page path comes in through the "page" system property, and the
	 * driver comes from the shared newDriver.
	 */
	private static final String SCRIPT = "package demo;\n"
			+ "public class HealScript {\n"
			+ "	static Object other = com.quadevio.selfhealing.BySelfHealing.title(\"Sign in\");\n"
			+ "	@org.junit.Test\n"
			+ "	public void signIn() {\n"
			+ "		org.openqa.selenium.WebDriver driver = com.quadevio.selfhealing.SelfHealingTestBase.newDriver();\n"
			+ "		try {\n"
			+ "			driver.get(new java.io.File(System.getProperty(\"page\")).toURI().toString());\n"
			+ "			System.out.println(driver.findElement(com.quadevio.selfhealing.BySelfHealing.title(\"Sign in\")).getText());\n"
			+ "		} finally {\n"
			+ "			driver.quit();\n"
			+ "		}\n"
			+ "	}\n"
			+ "}\n";

	private static final String FORM = "<form><input id='user'><button title='%s'>Go</button></form>";

	@Test
	public void healedValueIsWrittenIntoTheScriptAndRecompiled() throws Exception {
		// The surefire class path is used when the test runs under it; otherwise the JVM's own
		// class path is used.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		File sources = tmp.newFolder("scripts");
		File classes = tmp.newFolder("classes");
		File source = new File(sources, "demo/HealScript.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), SCRIPT.getBytes(StandardCharsets.UTF_8));
		// A compiler exit code of 0 means the script compiled; the class goes into the classes
		// folder, apart from its source.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d",
				classes.getPath(), source.getPath()));
		// The project class path is written with ';' between entries, whatever the platform's
		// separator is.
		configure("SHUpdateScripts=ON", "SHScriptSrcPath=" + sources,
				"SHProjectClassPath=" + classPath.replace(File.pathSeparatorChar, ';'));

		// The first run finds the button by its title and prints its text, 'Go'.
		assertTrue(run(classPath, classes, page(String.format(FORM, "Sign in"))).contains("Go\n"));
		File classFile = new File(classes, "demo/HealScript.class");
		// ISO-8859-1 maps each byte to one char, so the class file's string constant can be
		// searched as text.
		assertTrue(new String(Files.readAllBytes(classFile.toPath()), StandardCharsets.ISO_8859_1).contains("Sign in"));
		String output = run(classPath, classes, page(String.format(FORM, "Log in")));
		// The second run must still print the button text and report one passing test, so the
		// healing happened inside the script's own run.
		assertTrue(output, output.contains("Go\n") && output.contains("OK (1 test)"));

		// Only the line that ran the locator is rewritten
		List<String> lines = Files.readAllLines(source.toPath());
		assertTrue(lines.get(2).contains("BySelfHealing.title(\"Sign in\")"));
		assertTrue(lines.get(8).contains("BySelfHealing.title(\"Log in\")"));
		// After the rewrite, both versions sit under the identifier built from the healed value,
		// 'Log in'.
		String identify = "demo.HealScriptsignInTITLELog in";
		assertEquals(List.of("1", "2"), query("SELECT VERSION FROM OBJECTSVERSIONS WHERE IDENTIFY='" + identify + "'"));
		assertEquals(List.of("1"), query("SELECT COUNT(*) FROM WEIGHTSOBJECT WHERE IDENTIFY='" + identify + "'"));
		// The recompiled class file now holds the healed title.
		assertTrue(new String(Files.readAllBytes(classFile.toPath()), StandardCharsets.ISO_8859_1).contains("Log in"));
	}

	/**
	 * Runs the script with JUnitCore in a fresh JVM, with stubs/ first on PATH. Standard output
	 * and error are merged into one temp file, which is returned as text. The run must end within
	 * three minutes or the test fails.
	 */
	private String run(String classPath, File classes, File page) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("java", "-Dpage=" + page.getPath(), "-cp",
				classPath + File.pathSeparator + classes, "org.junit.runner.JUnitCore", "demo.HealScript");
		builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		File output = tmp.newFile();
		builder.redirectErrorStream(true).redirectOutput(output);
		Process process = builder.start();
		assertTrue(process.waitFor(3, TimeUnit.MINUTES));
		return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
	}
}
