/*
 * Checks that settings written to config.properties take effect: the report level sets the logger
 * level, an unknown engine falls back to Hamming inside the named repository, and ignored tags are
 * left out of the collected page elements.
 */
package com.quadevio.selfhealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.log.LogCommon;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.junit.Test;
import org.openqa.selenium.WebElement;

/**
 * Settings read from config.properties beside the code take effect.
 */
public class SettingsTest extends SelfHealingTestBase {

	@Test
	public void reportLevelSetsTheLoggersLevelAndAnUnknownOneGivesError() throws Exception {
		configure("SHReportLevel=DEBUG");
		assertEquals(Level.DEBUG, LogCommon.getLogger("a").getLevel());
		configure("SHReportLevel=INFO");
		assertEquals(Level.INFO, LogCommon.getLogger("a").getLevel());
		configure("SHReportLevel=verbose");
		// An unknown level name leaves the logger at ERROR.
		assertEquals(Level.ERROR, LogCommon.getLogger("a").getLevel());
	}

	@Test
	public void unknownEngineFallsBackToHammingInTheNamedRepository() throws Exception {
		configure("SHAIEngine=FOREST", "SHObjectRepositoryName=named");
		open("<input id='q'>");
		driver.findElement(new BySelfHealing("q", "ID"));
		// The repository file is named after SHObjectRepositoryName with a .db suffix, under the
		// root path.
		assertTrue(new File(tmp.getRoot(), "root/named.db").exists());
		assertEquals(List.of("1"), query("SELECT COUNT(*) FROM WEIGHTSOBJECT WHERE IDENTIFY='" + identify("ID", "q") + "'"));
		// One weights row and no model rows mean the Hamming engine ran, not a model-based one.
		assertEquals(List.of("0"), query("SELECT COUNT(*) FROM OBJECTMODELS"));
	}

	@Test
	public void ignoredTagsAreLeftOutOfThePageElements() throws Exception {
		configure("SHIgnoredTags=html;head;meta;script;style;title;link;body;button");
		open("<div><input id='a'><button>b</button><input id='c'></div>");
		List<String> tags = CommonUtil.getAllHTMLElementsWithoutAVFormat(driver).keySet().stream()
				.map(WebElement::getTagName).sorted().collect(Collectors.toList());
		// The sorted tag names leave out the button, which was added to the ignored list, while
		// div and both inputs remain.
		assertEquals(List.of("div", "input", "input"), tags);
	}
}
