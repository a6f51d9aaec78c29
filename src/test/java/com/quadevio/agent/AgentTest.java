/*
 * Rewrites Selenium's By class with the agent's Transformer and loads the result in a fresh class
 * loader. It then checks that each static factory returns a BySelfHealing whose typeLocator names
 * that factory's locator type.
 */
package com.quadevio.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.openqa.selenium.By;

/**
 * The agent's Transformer turns each of Selenium's By factories into a BySelfHealing.
 */
public class AgentTest {

	@Test
	public void everyByFactoryReturnsBySelfHealingOfItsType() throws Exception {
		byte[] original = By.class.getResourceAsStream("By.class").readAllBytes();
		byte[] rewritten = new Transformer().transform(null, "org/openqa/selenium/By", null, null, original);
		List<URL> urls = new ArrayList<>();
		// Under Maven Surefire the test classpath is in surefire.test.class.path; elsewhere
		// java.class.path is used.
		for (String path : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
				.split(File.pathSeparator)) {
			urls.add(new File(path).toURI().toURL());
		}
		// The platform loader as parent holds no Selenium, so By falls to findClass and is defined
		// from the rewritten bytes, and BySelfHealing, loaded by this same loader, links against
		// that By.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				if (name.equals("org.openqa.selenium.By")) {
					return defineClass(name, rewritten, 0, rewritten.length);
				}
				return super.findClass(name);
			}
		}) {
			// log4j loads its appenders through the context class loader
			Thread.currentThread().setContextClassLoader(loader);
			Class<?> by = loader.loadClass("org.openqa.selenium.By");
			String[][] factories = { { "id", "ID" }, { "name", "NAME" }, { "className", "CLASSNAME" },
					{ "xpath", "XPATH" }, { "tagName", "TAGNAME" }, { "linkText", "LINKTEXT" },
					{ "partialLinkText", "PARTIALLINKTEXT" }, { "cssSelector", "CSSSELECTOR" } };
			for (String[] factory : factories) {
				Object locator = by.getMethod(factory[0], String.class).invoke(null, "v");
				assertEquals("com.quadevio.selfhealing.BySelfHealing", locator.getClass().getName());
				// typeLocator is reached through getDeclaredField with setAccessible, which reads
				// it whatever its access.
				Field type = locator.getClass().getDeclaredField("typeLocator");
				type.setAccessible(true);
				assertEquals(factory[1], type.get(locator));
			}
		}
	}
}
