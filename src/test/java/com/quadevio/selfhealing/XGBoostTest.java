/*
 * Checks that with the XGBoost engine the first location stores one trained model, that a broken
 * ID locator is healed to the renamed input, and that with training on, the healing replaces the
 * stored model.
 */
package com.quadevio.selfhealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.List;

import org.junit.Test;
import org.openqa.selenium.WebElement;

/**
 * A broken locator healed with XGBoost, and its retraining with SHTraining=ON.
 */
public class XGBoostTest extends SelfHealingTestBase {

	private static final String FORM = "<form><div>User</div><input id='%s' name='user'><div>Password</div>"
			+ "<input id='password' type='password'><button>Sign in</button></form>";

	@Test
	public void brokenLocatorHealedByXGBoostAndModelRetrainedWhenTrainingIsOn() throws Exception {
		configure("SHAIEngine=XGBOOST");
		open(String.format(FORM, "username"));
		driver.findElement(new BySelfHealing("username", "ID"));
		// HEX turns the model's bytes into text, so two query results can be compared as lists of
		// strings.
		String model = "SELECT HEX(MODEL) FROM OBJECTMODELS WHERE IDENTIFY='" + identify("ID", "username") + "'";
		List<String> trained = query(model);
		assertEquals(1, trained.size());

		configure("SHAIEngine=XGBOOST", "SHTraining=ON");
		open(String.format(FORM, "user-name"));
		WebElement healed = driver.findElement(new BySelfHealing("username", "ID"));
		assertEquals("user-name", healed.getAttribute("id"));
		assertEquals(List.of("user-name"), query("SELECT ID FROM OBJECTSVERSIONS WHERE IDENTIFY='"
				+ identify("ID", "username") + "' AND VERSION=2"));
		// The stored model differs after the healing, so it was retrained.
		assertNotEquals(trained, query(model));
	}
}
