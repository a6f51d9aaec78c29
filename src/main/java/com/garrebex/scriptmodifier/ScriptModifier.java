package com.garrebex.scriptmodifier;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.dao.DAOCommon;
import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class has a method that manages the script Self-Healing
 */
public class ScriptModifier {

	private static final Logger log = LogCommon.getLogger(ScriptModifier.class.getName());
	private String typeLocator;
	private String callerClass;
	private int callerLineNumber;
	private String callerMethod;
	private String dirCompilation;
	private String oldValue;
	private String newValue;
	private String xpath;
	private String fileAbsolutePath;
	private String newIdentify;
	private List<String> allJavaFiles = new ArrayList<String>();
	private String[] ignorePackages = new String[] { "com.quadevio", "com.garrebex", "org.openqa.selenium", "org.testng" };

	
	public ScriptModifier(String callerClass, int callerLineNumber,
			String callerMethod, String dirCompilation, String oldValue,
			String newValue, String xpath) {
		this.callerClass = callerClass;
		this.callerLineNumber = callerLineNumber;
		this.callerMethod = callerMethod;
		this.dirCompilation = dirCompilation;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.xpath = xpath;
	}

	/**
	 * Update the script
	 *
	 * @param typeLocator locator of the script
	 * @param oldIdentify locator to update in Scoring
	 */
	public void updateScript(String typeLocator, String oldIdentify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + "typeLocator=" + typeLocator + ", oldIdentify="
				+ oldIdentify);
		this.typeLocator = typeLocator;
		// If the automatic update of the script is not enabled, do nothing.
		if (PropertiesManager.updateScripts.equalsIgnoreCase(PropertiesManager.ON)) {
			if (!oldValue.equals(newValue)) {
				log.info("The script is going to be modified");
				// The attribute element must be updated according to this
				// format
				if (typeLocator.equalsIgnoreCase(PropertiesManager.ATTRIBUTE)) {
					if (!newValue.isEmpty()) {
						// The first part of the old value is kept and the new value replaces the
						// rest. Example: old "name;user" and new "login" give "name;login".
						String[] attrs = oldValue.split(";");
						newValue = attrs[0] + ";" + newValue;
					}
				}
				// Kept here because readAllDirectories overwrites this.callerClass with each stack
				// frame it visits.
				String currentCallerClass = this.callerClass;
				log.debug("Searching " + this.callerClass + " to modify.");
				// The search runs before the identifier is built because modifyScript may switch
				// typeLocator and newValue to XPATH, and the new identifier must use those
				// switched values.
				boolean modified = readAllDirectories(this.typeLocator);
				if (modified) {
					try {
						log.info("The script " + this.fileAbsolutePath + ".java was modified");
						createNewIdentify(this.typeLocator, currentCallerClass);
						updateIdentify(oldIdentify);
						createClassFile();
						moveClassFileToDirCompilation();
					} catch (Exception e) {
						log.error("Impossible to create compiled files.");
						log.debug(CommonUtil.getStackTraceException(e));
					}
				} else {
					log.error("The script could not be modified");
				}
			}
		}
	}

	/**
	 * Get the route of folder that will update.
	 */
	private void getCurrentPathFile() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		// Obtain the base path of scripts
		String srcPath = PropertiesManager.scriptsSrcPath;
		// Get the name of the class only
		String[] dirs;
		String className = "";
		if (this.callerClass.contains(".")) {
			// The simple name is the last part of the qualified name
			dirs = this.callerClass.split("\\.");
			// Example: "com.a.LoginTest" gives "LoginTest".
			className = dirs[dirs.length - 1];
		} else {
			className = this.callerClass;
		}
		File rootPath = new File(srcPath);
		log.info("Finding " + this.callerClass);
		// Each search starts afresh: no file found yet, and no source files listed.
		this.fileAbsolutePath = null;
		this.allJavaFiles.clear();
		// The files are being read.
		this.readDirectoryFiles(rootPath, className);
	}

	/**
	 * Update the script file.
	 *
	 * @param lineNumber is the number in the code, 0 to check every line
	 * @param typeLocator object of the script
	 */
	private boolean modifyScript(int lineNumber, String typeLocator) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " typeLocator => "
				+ typeLocator.toLowerCase());
		boolean modified = false;
		StringBuilder sb = new StringBuilder();
		try {
			File currentFile = new File(fileAbsolutePath);
			FileReader fr = new FileReader(currentFile);
			BufferedReader br = new BufferedReader(fr);
			String txt;
			int i = 1;
			while ((txt = br.readLine()) != null) {
				// A lineNumber of 0 makes every line in the file a candidate.
				if (lineNumber == 0 || i == lineNumber) {
					// A line matches if it holds the old value quoted, as the branches below replace
					// it, each part on its own for a two-part value such as "data-a;old", and contains
					// "by.<locator>" or "byselfhealing.<locator>" (case-insensitive), or "@FindBy".
					// Other locators of the same type are left alone.
					boolean holdsOldValue = true;
					for (String part : oldValue.split(";")) {
						holdsOldValue = holdsOldValue && txt.contains("\"" + part + "\"");
					}
					if (holdsOldValue && (txt.toLowerCase()
							.contains("by." + this.typeLocator.toLowerCase())
							|| (txt.contains("@FindBy")
									|| txt.toLowerCase().contains(
											"byselfhealing."
													+ this.typeLocator
															.toLowerCase())))) {
						log.debug(txt);
						String original = txt;
						if (this.newValue.isEmpty()
								&& !txt.contains("How.")
								&& !oldValue.contains(";")) {
							/*
							 * When the element must be found using XPath, the
							 * locator is replaced by "xpath" and the old value
							 * by the captured XPath. Example: replace
							 * <<driver.findElement(By.id("h1"))>> by
							 * <<driver.findElement(By.xpath("//button"))>>,
							 * or <<@FindBy(id = "h1")>> by <<@FindBy(xpath = "//button")>>
							 */
							Pattern exp = Pattern.compile("\\." + typeLocator + "\\(",
									Pattern.CASE_INSENSITIVE);
							Matcher match = exp.matcher(txt);
							// replace in the place of the old locator call the new
							// one
							txt = match.replaceAll("." + PropertiesManager.XPATH.toLowerCase() + "(");
							txt = Pattern.compile("@FindBy\\(\\s*" + typeLocator + "\\s*=", Pattern.CASE_INSENSITIVE)
									.matcher(txt).replaceAll("@FindBy(" + PropertiesManager.XPATH.toLowerCase() + " =");
							// replace in the place of the old value the new one
							txt = txt.replace("\"" + oldValue + "\"", "\""
									+ this.xpath + "\"");
							// Update current locator to XPATH
							this.typeLocator = PropertiesManager.XPATH;
							// Once this switch happens, newValue is no longer empty. Later
							// matching lines in the same file then fall to the plain value
							// replacement.
							this.newValue = this.xpath;
						} else if (this.newValue.isEmpty()
								&& txt.contains("How.")) {
							/*
							 * When the captured locator uses "How", the whole
							 * name after "How." is replaced by XPATH, as How
							 * names some types otherwise (CLASS_NAME, ID_OR_NAME).
							 * Example: replace <<How.ID, using = "h1">> by
							 * <<How.XPATH, using = "//button">>
							 */
							Pattern exp = Pattern.compile("How\\.\\w+");
							Matcher match = exp.matcher(txt);
							// replace in the place of the old locator the new
							// one
							txt = match.replaceAll("How.XPATH");
							// replace in the place of the old value the new one
							txt = txt.replace("\"" + oldValue + "\"", "\""
									+ this.xpath + "\"");
							// Update current locator to XPATH
							this.typeLocator = PropertiesManager.XPATH;
							this.newValue = this.xpath;
						} else if (oldValue.contains(";")
								&& !(this.newValue.isEmpty())) {
							/*
							 * When the value of the locator to modify is made
							 * of two parts separated by ";", each part is
							 * replaced by the matching new one.
							 */
							String[] olds = oldValue.split(";");
							// Both values need at least two ";"-separated parts. Parts beyond the
							// second are not replaced.
							String[] news = newValue.split(";");
							// Replace the first part of the old value
							txt = txt.replace("\"" + olds[0] + "\"", "\""
									+ news[0] + "\"");
							// Replace the second part of the old value
							txt = txt.replace("\"" + olds[1] + "\"", "\""
									+ news[1] + "\"");
						} else if (oldValue.contains(";")
								&& this.newValue.isEmpty()) {
							/*
							 * When the element must be found using XPath and
							 * the old value is made of two parts, the whole
							 * locator call is replaced by an xpath one.
							 * Example: replace <<BySelfHealing.attribute("data-a",
							 * "old")>> by <<BySelfHealing.xpath("//button[2]")>>
							 */
							Pattern exp = Pattern.compile("\\." + typeLocator + "\\(",
									Pattern.CASE_INSENSITIVE);
							Matcher match = exp.matcher(txt);
							// Replace in the place of the old locator call the new
							// one
							txt = match.replaceAll("." + PropertiesManager.XPATH.toLowerCase() + "(");
							// Replace the arguments of the xpath call with the
							// new xpath
							Pattern p2 = Pattern.compile("\\.xpath\\(.*?\\)");
							// The non-greedy match ends at the first ")", so the whole xpath(...)
							// argument is replaced only when it contains no ")" before the closing
							// one.
							Matcher m2 = p2.matcher(txt);
							txt = m2.replaceAll("." + PropertiesManager.XPATH.toLowerCase()
									+ "(\"" + this.xpath + "\")");
							// Update current locator to XPATH
							this.typeLocator = PropertiesManager.XPATH;
							this.newValue = this.xpath;
						} else {
							// Replace in the place of the old value the new one
							txt = txt.replace("\"" + oldValue + "\"", "\""
									+ this.newValue + "\"");
						}
						log.debug(txt);
						// Only a line that was really changed counts as a modification.
						modified = modified || !txt.equals(original);
					}
				}
				// Every line is written back with "\n", whatever line endings the file had.
				sb.append(txt).append("\n");
				i++;
			}
			// Closes buffer reading
			br.close();
			fr.close();
			// Overwrites the content of the file.
			FileWriter fw = new FileWriter(currentFile);
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter pw = new PrintWriter(bw);
			pw.append(sb);
			pw.close();
		} catch (FileNotFoundException e) {
			log.debug("File was not found. " + this.callerClass);
			log.debug(CommonUtil.getStackTraceException(e));
		} catch (IOException e) {
			log.debug("Write/read error in file");
			log.debug(CommonUtil.getStackTraceException(e));
		} catch (NullPointerException e) {
			log.debug("File was not found. " + this.callerClass);
			log.debug(CommonUtil.getStackTraceException(e));
		}
		return modified;
	}

	/**
	 * Read all directories.
	 *
	 * @param typeLocator object of the script
	 * @return true if a script was modified
	 */
	private boolean readAllDirectories(String typeLocator) {
		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
		// Con este for recorremos todo el stack para ubicar la clase que hemos
		// capturado mas la clase donde queremos actualizar el script
		boolean modified = false;
		boolean canRead;
		String recordedCallerClass = this.callerClass;
		// Walks the stack from the outermost frame to the innermost and stops at the first frame
		// whose source file gets modified.
		for (int i = stElements.length - 1; i >= 0; i--) {
			canRead = true;
			StackTraceElement ste = stElements[i];
			// Left set to the last frame visited; moveClassFileToDirCompilation builds the package
			// path from it.
			this.callerClass = ste.getClassName();
			// This is a substring test, so any class whose name contains one of these strings
			// anywhere is skipped.
			for (int j = 0; j < this.ignorePackages.length; j++) {
				if (this.callerClass.contains(this.ignorePackages[j])) {
					canRead = false;
				}
			}
			if (canRead) {
				this.getCurrentPathFile();
				// Frames of the recorded caller class are edited at the recorded caller line; when
				// that line changes nothing, as for a field's @FindBy, the file is searched like the
				// others. Every other frame uses 0, which lets any matching line in its file be edited.
				if (ste.getClassName().equals(recordedCallerClass)) {
					modified = this.modifyScript(this.callerLineNumber,
							typeLocator) || this.modifyScript(0, typeLocator);
				} else {
					modified = this.modifyScript(0, typeLocator);
				}
			}
			// If not modified and the stack traces is not empty, continue
			// looking
			if (modified) {
				break;
			}
		}
		return modified;
	}

	/**
	 * Update the Scoring
	 *
	 * @param oldIdentify is looked to update in Scoring
	 */
	private void updateIdentify(String oldIdentify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + "oldIdentify=" + oldIdentify);
		// The identifier is replaced in the scoring tables
		DAOCommon.updateIdentify(oldIdentify, this.newIdentify,
				PropertiesManager.OBJECTSVERSIONS);
		DAOCommon.updateIdentify(oldIdentify, this.newIdentify,
				PropertiesManager.WEIGHTSOBJECT);
		DAOCommon.updateIdentify(oldIdentify, this.newIdentify,
				"WEIGHTSBIAS");
		// Se cambia tambien el identificador en modelo de objetos
		DAOCommon.updateIdentify(oldIdentify, this.newIdentify,
				PropertiesManager.OBJECTMODELS);
	}

	/**
	 * This method creates the new records for the object that has changed.
	 *
	 * @param typeLocator - Locator of the object is to compile
	 * @param currentCallerClass - Class that called the modification
	 */
	public void createNewIdentify(String typeLocator, String currentCallerClass) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + "typeLocator=" + typeLocator);
		// The identifier is made of the caller class, the caller method,
		// the locator type and the new value
		this.newIdentify = currentCallerClass + callerMethod + this.typeLocator
				+ this.newValue;
		log.info("New identifier has been created.");
		log.debug("New identifier has been created => " + this.newIdentify);
	}

	/**
	 * This method reads the files of a path
	 *
	 * @param path path that directory files to explore
	 * @param className is the name of the class to find
	 */
	public void readDirectoryFiles(File path, String className) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + "File, className=" + className);
		// Get the files in this path.
		File[] rootFiles = path.listFiles();
		// Recorremos los ficheros y directorios de cada ruta.
		for (int i = 0; i < rootFiles.length; i++) {
			if (rootFiles[i].isDirectory()) {
				log.debug("Directory " + rootFiles[i].getName());
				this.readDirectoryFiles(rootFiles[i], className);
			} else {
				log.debug("\tFile " + rootFiles[i].getName());
				if (rootFiles[i].getName().contains(".java")) {
					// Paths are stored quoted for the javac command line. getCurrentPathFile
					// clears the list before each search, so each file is listed once.
					this.allJavaFiles.add("\"" + rootFiles[i].getAbsolutePath()
							+ "\"");
				}
				// If several files share the name, the last one visited wins. If none match,
				// fileAbsolutePath stays null.
				if (rootFiles[i].getName().equals(className + ".java")) {
					this.fileAbsolutePath = rootFiles[i].getAbsolutePath();
					log.debug("File found in path " + fileAbsolutePath);
				}
			}
		}
	}

	/**
	 * This method creates the class file, from the java file.
	 *
	 */
	private void createClassFile() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		// Obtain all the packages
		String[] packages = PropertiesManager.projectClassPath.split(";");
		String allPackages = "";
		for (int i = 0; i < packages.length; i++) {
			// Entries already wrapped in quotes are kept as they are. Others are quoted. Example:
			// C:\lib\a.jar becomes "C:\lib\a.jar";. Each entry must be non-empty for charAt(0).
			if (packages[i].charAt(0) == '"'
					&& packages[i].charAt(packages[i].length() - 1) == '"') {
				allPackages = allPackages + packages[i] + ";";
			} else {
				allPackages = allPackages + "\"" + packages[i] + "\";";
			}
		}
		String allFiles = "";
		for (int i = 0; i < this.allJavaFiles.size(); i++) {
			allFiles = allFiles + this.allJavaFiles.get(i) + " ";
		}
		// Every collected source file is compiled in one javac call, run through cmd.exe.
		String command = "javac -cp " + allPackages + "; " + allFiles;
		log.debug("Executed " + command);
		// Process builder to create the class file.
		ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/c", command);
		builder.redirectErrorStream(true);

		try {
			// execute the command, reading its output until javac ends, so the class file is
			// complete before it is copied.
			Process process = builder.start();
			log.debug("Creating file...");
			log.debug(new String(process.getInputStream().readAllBytes()));
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			// No class file will come, so there is none to wait for.
			throw new IllegalStateException("The compiler could not be run", e);
		}
	}

	/**
	 * This method moves the compiled file to directory compilation.
	 *
	 */
	private void moveClassFileToDirCompilation() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		// Obtain the route of the class file.
		String fileClassPath = this.fileAbsolutePath.replace(".java",
				".class");
		// Obtain the package route of the class.
		String path = this.callerClass;
		String[] dirs;
		if (this.callerClass.contains(".")) {
			// Get the route of the package from the name of the Caller
			path = "";
			dirs = this.callerClass.split("\\.");
			for (int i = 0; i < dirs.length; i++) {
				// Example: "com.a.LoginTest" gives "/com/a/LoginTest", and the destination is
				// dirCompilation + "/com/a/LoginTest.class".
				path = path + "/" + dirs[i];
			}
		}
		// Final path of the file class.
		File pathToMoveClass = new File(this.dirCompilation + path + ".class");
		InputStream is = null;
		OutputStream os = null;
		try {
			waitToFileCreate(fileClassPath);
			File fileClass = new File(fileClassPath);
			log.debug("Current file path => " + fileClass);
			log.debug("Destination file path => " + pathToMoveClass);
			is = new FileInputStream(fileClass);
			os = new FileOutputStream(pathToMoveClass);
			byte[] buffer = new byte[1024];
			int length;

			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}

			is.close();
			os.close();

			log.debug("File has been copied successful!");

			// The compiled files are removed from the source tree only after the copy succeeded.
			this.deleteClassFiles();
		} catch (FileNotFoundException e) {
			log.error("File was not found");
			log.debug(CommonUtil.getStackTraceException(e));
			e.printStackTrace();

		} catch (IOException e) {
			log.error("Write/read error in file");
			log.debug(CommonUtil.getStackTraceException(e));

		}
	}

	private void deleteClassFiles() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		for (int i = 0; i < this.allJavaFiles.size(); i++) {
			String name = this.allJavaFiles.get(i);
			name = name.replace(".java", ".class");
			// Removes the quotes added in readDirectoryFiles so File gets a plain path.
			name = name.replace("\"", "");
			File f = new File(name);
			log.debug("Searching file " + name + " to delete it.");

			if (f.delete()) {
				log.debug("File deleted");
			} else {
				log.debug("Can not delete it");
			}
		}

	}

	/**
	 * This method waits until file has been created.
	 *
	 * @param path path of the file to find.
	 */
	private void waitToFileCreate(String path) throws FileNotFoundException {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " file path => " + path);
		// This variable to read the file.
		InputStream is = null;
		// The body runs for attempts 10 down to 0, which is 11 tries, each failure followed by a
		// 2-second sleep (up to about 22 seconds). Success sets attempts to -1 so the loop ends.
		int attempts = 10;
		boolean created = false;
		do {
			try {
				File f = new File(path);
				// File to read
				log.info("Waiting to create file...");
				is = new FileInputStream(f);
				// In the case of not create will produce the exception
				log.info("The class file has been created.");
				// If file was created, exit from the loop
				attempts = -1;
				created = true;
			} catch (FileNotFoundException e) {
				try {
					log.debug("The files have not yet been compiled.");
					// Intentamos de nuevo en 2 segundos:
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					log.debug(CommonUtil.getStackTraceException(e1));
				}
			}
		} while (--attempts >= 0);
		// close file
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			log.debug(CommonUtil.getStackTraceException(e));
		}
		if (!created)
			throw new FileNotFoundException();
	}
}
