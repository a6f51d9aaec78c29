/*
 * Gives each test a headless browser on pages written to a temporary folder, and a
 * config.properties rewritten before every test. The class keeps the shipped config.properties
 * bytes once per class and writes them back after the class. Before each test it writes the test
 * defaults and reloads them through PropertiesManager, so every test starts from the same
 * settings. A test can call configure again with overrides. The browser is started on the first
 * open and quit after the test. query and identify let tests read the object repository rows that
 * BySelfHealing stored for the running test method.
 */
package com.quadevio.selfhealing;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.db.DataBaseConnection;
import com.quadevio.properties.PropertiesManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Headless Chromium on local pages, with config.properties written where PropertiesManager reads
 * it and the object repository in a temporary root.
 */
public abstract class SelfHealingTestBase {

	/**
	 * The repository root, the pages and the script files all live under this folder, which is
	 * fresh for each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Gives identify the running test method's name.
	 */
	@Rule
	public TestName test = new TestName();

	protected WebDriver driver;
	private static Path config;
	/**
	 * Shared by every test in a class; it is read before the first test and written back after the
	 * last.
	 */
	private static byte[] shippedConfig;

	@BeforeClass
	public static void keepShippedConfig() throws Exception {
		// config.properties is read from the execution path, so the test settings must be written
		// there and not in the temporary folder.
		config = Paths.get(new CommonUtil().getExecutionPath(), "config.properties");
		shippedConfig = Files.readAllBytes(config);
	}

	@AfterClass
	public static void restoreShippedConfig() throws Exception {
		Files.write(config, shippedConfig);
	}

	@Before
	public void writeTestConfig() throws Exception {
		configure();
	}

	@After
	public void stopBrowser() {
		if (driver != null)
			driver.quit();
	}

	/**
	 * Static so a separately compiled script can build the same browser. The fixed 1024x768 window
	 * sets page layout, element positions and which elements fit on screen.
	 */
	public static WebDriver newDriver() {
		System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
		ChromeOptions options = new ChromeOptions();
		options.setBinary("/usr/bin/chromium");
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
				"--disable-background-networking", "--disable-component-update", "--window-size=1024,768");
		return new ChromeDriver(options);
	}

	/**
	 * Writes config.properties: test defaults with a temporary root, then the given key=value pairs.
	 */
	protected void configure(String... settings) throws Exception {
		// Insertion order keeps the file's layout stable, and a later put with the same key lets
		// an override replace a default.
		Map<String, String> values = new LinkedHashMap<>();
		values.put("SHTessDataPath", "/usr/share/tesseract-ocr/5/tessdata");
		values.put("DBGENERATOR", "dbgenerator.sql");
		values.put("SHIgnoredTags", "html;head;meta;script;style;title;link;body");
		values.put("SHAIEngine", "HAMMING");
		values.put("SHAttendendMode", "OFF");
		values.put("SHRootPath", new File(tmp.getRoot(), "root").getPath());
		values.put("SHObjectRepositoryName", "repository");
		values.put("SHMaxObjectVersions", "10");
		values.put("SHReportLevel", "ERROR");
		values.put("SHExhaustiveLocation", "OFF");
		values.put("SHScriptSrcPath", tmp.getRoot().getPath());
		values.put("SHUpdateScripts", "OFF");
		values.put("SHProjectClassPath", "");
		values.put("SHTraining", "OFF");
		for (String setting : settings) {
			// The split limit of 2 keeps any later '=' inside the value; a setting with no '=' has
			// no pair[1] and throws.
			String[] pair = setting.split("=", 2);
			values.put(pair[0], pair[1]);
		}
		StringBuilder sb = new StringBuilder();
		// Backslashes are doubled because the properties format reads a single backslash as an
		// escape, which would corrupt paths.
		values.forEach((k, v) -> sb.append(k).append('=').append(v.replace("\\", "\\\\")).append('\n'));
		Files.write(config, sb.toString().getBytes(StandardCharsets.UTF_8));
		// The file is read again right away, so the new settings apply to the next lookup in this
		// JVM.
		PropertiesManager.readProperties();
	}

	/**
	 * Opens a local page holding the given body.
	 */
	protected void open(String body) throws Exception {
		if (driver == null)
			driver = newDriver();
		driver.get(page(body).toURI().toString());
	}

	/**
	 * Writes a local page holding the given body.
	 */
	protected File page(String body) throws Exception {
		// createTempFile gives each page a new name, so a second page within a test never
		// overwrites the first.
		File page = File.createTempFile("page", ".html", tmp.getRoot());
		Files.write(page.toPath(), ("<!DOCTYPE html><html><head><title>t</title></head><body>" + body + "</body></html>")
				.getBytes(StandardCharsets.UTF_8));
		return page;
	}

	/**
	 * First column of every row a query gives on the object repository.
	 */
	protected static List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		// The connection is closed in finally even when the query throws.
		Connection connection = DataBaseConnection.connect();
		try (ResultSet rs = connection.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				rows.add(rs.getString(1));
			}
		} finally {
			connection.close();
		}
		return rows;
	}

	/**
	 * The identifier BySelfHealing gives a locator called from the running test method.
	 */
	protected String identify(String type, String locator) {
		// Concatenated with no separators: for type "ID" and locator "q" in test method "m", the
		// result is the class name followed by "mIDq".
		return getClass().getName() + test.getMethodName() + type + locator;
	}
}
