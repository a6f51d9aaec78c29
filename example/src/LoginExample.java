/*
 * Opens a local HTML file in headless Chromium, then finds a username field by id, a password
 * field by name and a sign-in button through BySelfHealing.title, printing the outer HTML of each.
 */
import com.quadevio.selfhealing.BySelfHealing;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Example Selenium script, run with -javaagent:selfhealing.jar. The argument is the page to open.
 */
public class LoginExample {

	public static void main(String[] args) {
		System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
		ChromeOptions options = new ChromeOptions();
		options.setBinary("/usr/bin/chromium");
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
				"--window-size=1024,768");
		WebDriver driver = new ChromeDriver(options);
		try {
			// args[0] is a filesystem path turned into a file: URI; a missing argument throws
			// ArrayIndexOutOfBoundsException inside the try, so the finally block still quits the
			// browser.
			driver.get(new java.io.File(args[0]).toURI().toString());
			WebElement user = driver.findElement(By.id("username"));
			System.out.println("Found user field: " + user.getAttribute("outerHTML"));
			WebElement password = driver.findElement(By.name("password"));
			System.out.println("Found password field: " + password.getAttribute("outerHTML"));
			WebElement login = driver.findElement(BySelfHealing.title("Sign in"));
			System.out.println("Found login button: " + login.getAttribute("outerHTML"));
		} finally {
			driver.quit();
		}
	}
}
