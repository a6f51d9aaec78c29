package com.garrebex.scriptmodifier;

import static org.junit.Assert.assertEquals;

import com.quadevio.goldenmaster.GoldenMaster;
import com.quadevio.selfhealing.SelfHealingTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The forms ScriptModifier rewrites: a plain value, an xpath when the new value is empty, @FindBy
 * with How, and name;value. The script edited is the source named after the outermost frame of
 * this JVM, as for a script run as its own main.
 */
public class ScriptModifierFormsTest extends SelfHealingTestBase {

	private String rewrite(String line, String type, String oldValue, String newValue) throws Exception {
		configure("SHUpdateScripts=ON", "SHScriptSrcPath=" + tmp.getRoot());
		new File(tmp.getRoot(), "root").mkdir();
		new GoldenMaster("");
		StackTraceElement[] stack = new Throwable().getStackTrace();
		String outermost = stack[stack.length - 1].getClassName();
		File source = new File(tmp.getRoot(), outermost.substring(outermost.lastIndexOf('.') + 1) + ".java");
		Files.write(source.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));
		// Present already, so no wait for a compiler
		new File(source.getPath().replace(".java", ".class")).createNewFile();
		new ScriptModifier(outermost, 1, "main", tmp.getRoot().getPath(), oldValue, newValue, "//form/input[2]")
				.updateScript(type, "old");
		return String.join("\n", Files.readAllLines(source.toPath()));
	}

	@Test
	public void eachLocatorFormIsRewritten() throws Exception {
		assertEquals("driver.findElement(By.id(\"new\"));", rewrite("driver.findElement(By.id(\"user\"));", "ID", "user", "new"));
		assertEquals("driver.findElement(By.xpath(\"//form/input[2]\"));",
				rewrite("driver.findElement(By.id(\"user\"));", "ID", "user", ""));
		assertEquals("@FindBy(how = How.XPATH, using = \"//form/input[2]\")",
				rewrite("@FindBy(how = How.ID, using = \"user\")", "ID", "user", ""));
		// How names some types otherwise than the locator type
		assertEquals("@FindBy(how = How.XPATH, using = \"//form/input[2]\")",
				rewrite("@FindBy(how = How.CLASS_NAME, using = \"user\")", "CLASSNAME", "user", ""));
		assertEquals("@FindBy(how = How.XPATH, using = \"//form/input[2]\")",
				rewrite("@FindBy(how = How.ID_OR_NAME, using = \"user\")", "ID", "user", ""));
		// A page object's @FindBy is not the recorded line, which only uses the field
		assertEquals("return user.getText();\n@FindBy(how = How.XPATH, using = \"//form/input[2]\")",
				rewrite("return user.getText();\n@FindBy(how = How.ID, using = \"user\")", "ID", "user", ""));
		assertEquals("@FindBy(xpath = \"//form/input[2]\")", rewrite("@FindBy(id = \"user\")", "ID", "user", ""));
		assertEquals("driver.findElement(BySelfHealing.attribute(\"data-a\", \"new\"));",
				rewrite("driver.findElement(BySelfHealing.attribute(\"data-a\", \"old\"));", "ATTRIBUTE", "data-a;old", "new"));
	}

	@Test
	public void onlyTheLocatorCallIsRewrittenAndAnUnchangedLineIsNoModification() throws Exception {
		assertEquals("WebElement idField = driver.findElement(By.xpath(\"//form/input[2]\"));",
				rewrite("WebElement idField = driver.findElement(By.id(\"userid\"));", "ID", "userid", ""));
		// A value holding "how" is no How form
		assertEquals("driver.findElement(By.xpath(\"//form/input[2]\"));",
				rewrite("driver.findElement(By.id(\"show-name\"));", "ID", "show-name", ""));
		// The recorded line holds another locator of the same type, which is left alone
		assertEquals("@FindBy(how = How.ID, using = \"name\")\n@FindBy(how = How.XPATH, using = \"//form/input[2]\")",
				rewrite("@FindBy(how = How.ID, using = \"name\")\n@FindBy(how = How.ID, using = \"user\")", "ID", "user", ""));
		new GoldenMaster("").initWeights("input", "old");
		assertEquals("driver.findElement(By.id(\"other\"));", rewrite("driver.findElement(By.id(\"other\"));", "ID", "user", "new"));
		// No identifier is renamed for a script left as it was
		assertEquals(List.of("old"), query("SELECT IDENTIFY FROM WEIGHTSOBJECT"));
	}
}
