/*
 * Loads the program's settings from a config.properties file in the execution directory into
 * public static fields that any class can read. It also declares a fixed set of string constants
 * that are never read from the file. Each call to readProperties opens the file again and
 * overwrites every loaded field, so values change only when it runs. Callers must call it before
 * reading a field, or they see null. LogCommon.level calls it each time a logger is configured and
 * then reads reportLevel.
 */
package com.quadevio.properties;

import com.quadevio.attributes.CommonUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Manejo de Archivo de propiedades
 */
public class PropertiesManager {
	/**
	 * Each of these fields stays null until readProperties succeeds once. After that, it holds the
	 * text of its key, or null when the key is absent from the file.
	 */
	public static String tessDataPath;
	public static String dbGenerator;
	public static String aiEngine;
	public static String attendedMode;
	public static String rootPath;
	public static String objectRepositoryName;
	public static String maxObjectVersions;
	/**
	 * LogCommon.level matches this value case-sensitively against DEBUG, INFO and ERROR. A null
	 * value, or text such as "debug", falls through to ERROR.
	 */
	public static String reportLevel;
	public static String ignoredTags;
	public static String exhaustiveLocation;
	public static String scriptsSrcPath;
	public static String updateScripts;
	public static String projectClassPath;
	public static String training;
	
	/**
	 * These values are constants in the code and are not loaded from config.properties, so editing
	 * the file cannot change them.
	 */
	public static final String ON = "ON";
	public static final String OFF = "OFF";
	public static final String HAMMING = "HAMMING";
	public static final String XGBOOST = "XGBOOST";
	public static final String IGNORE = "IGNORE";
	public static final String ENUMERALTAGS = "ENUMERALTAGS";
	public static final String OBJECTMODELS = "OBJECTMODELS";
	public static final String OBJECTSVERSIONS = "OBJECTSVERSIONS";
	public static final String STANDARDWEIGHTS = "STANDARDWEIGHTS";
	public static final String WEIGHTSOBJECT = "WEIGHTSOBJECT";
	public static final String ELEMENT = "ELEMENT";
	public static final String SIMILARTAGS = "SIMILARTAGS";
	public static final String MODEL = "MODEL";
	public static final String IDENTIFY = "IDENTIFY";
	public static final String VERSION = "VERSION";
	public static final String NAME = "NAME";
	public static final String CLASS = "CLASS";
	public static final String XPATH = "XPATH";
	public static final String CSSSELECTOR = "CSSSELECTOR";
	public static final String POSX = "POSX";
	public static final String POSY = "POSY";
	public static final String WIDTH = "WITDH";
	public static final String HEIGHT = "HEIGHT";	
	public static final String TAG = "TAG";
	public static final String TYPE = "TYPE";
	public static final String CHILDNUMBER = "CHILDNUMBER";
	public static final String SIBLINGSNUMBER = "SIBLINGSNUMBER";
	public static final String NUMSIBLINGR = "NUMSIBLINGR";
	public static final String NUMSIBLINGL = "NUMSIBLINGL";
	public static final String CONTENTEDITABLE = "CONTENTEDITABLE";
	public static final String ENABLED = "ENABLED";
	public static final String HREF = "HREF";
	public static final String SRC = "SRC";
	public static final String ALT = "ALT";
	public static final String TITLE = "TITLE";
	public static final String TEXT = "TEXT";
	public static final String TEXTLENGTH = "TEXTLENGTH";
	public static final String MAXLENGTH = "MAXLENGTH";
	public static final String SIZE = "SIZE";
	public static final String COLOR = "COLOR";
	public static final String ACTION = "ACTION";
	public static final String ROWS = "ROWS";
	public static final String COLS = "COLS";
	public static final String REQUIRED = "REQUIRED";
	public static final String READONLY = "READONLY";
	public static final String VALUE = "VALUE";
	public static final String ISIDUNIQUE = "ISIDUNIQUE";
	public static final String TOTALIDS = "TOTALIDS";
	public static final String ISNAMEUNIQUE = "ISNAMEUNIQUE";
	public static final String TOTALNAMES = "TOTALNAMES";
	public static final String ISCLASSUNIQUE = "ISCLASSUNIQUE";
	public static final String TOTALCLASSNAME = "TOTALCLASSNAME";
	public static final String LINKTEXT = "LINKTEXT";
	public static final String NUMATTRIBUTES = "NUMATTRIBUTES";
	public static final String TEXTSIBLINGPREV = "TEXTSIBLINGPREV";
	public static final String TEXTSIBLINGNEXT = "TEXTSIBLINGNEXT";
	public static final String TEXTPARENT = "TEXTPARENT";
	public static final String LEFTTEXT = "LEFTTEXT";
	public static final String TOPTEXT = "TOPTEXT";
	public static final String RIGHTTEXT = "RIGHTEXT";
	public static final String BOTTOMTEXT = "BOTTOMTEXT";
	public static final String NEARBY_IMG = "NEARBY_IMG";
	public static final String NEARBY_IMG1 = "NEARBY_IMG1";
	public static final String NEARBY_IMG2 = "NEARBY_IMG2";
	public static final String NEARBY_IMG3 = "NEARBY_IMG3";
	public static final String NEARBY_IMG4 = "NEARBY_IMG4";
	public static final String NEARBY_IMG5 = "NEARBY_IMG5";
	public static final String NEARBY_IMG6 = "NEARBY_IMG6";
	public static final String NEARBY_IMG7 = "NEARBY_IMG7";
	public static final String NEARBY_IMG8 = "NEARBY_IMG8";
	public static final String NEARBY_IMG9 = "NEARBY_IMG9";
	public static final String OBJECTTYPE = "OBJECTTYPE";
	public static final String MAXWEIGHT = "MAXWEIGHT";
	public static final String ID = "ID";
	public static final String CLASSNAME = "CLASSNAME";
	public static final String PARTIALLINKTEXT = "PARTIALLINKTEXT";
	public static final String TAGNAME = "TAGNAME";
	public static final String POSITION = "POSITION";
	public static final String ATTRIBUTE = "ATTRIBUTE";
	public static final String tempDir = "temp";
	public static final String GMFiles = "GMFiles";
	public static final String mutators = "mutators.txt";
	public static final String dataModel = "dataModel.txt";
	public static final String noHTMLTags = "noHTMLTags.properties";
	
	/**
	 * Lee el archivo de configuracion y carga sus propiedades
	 * @return void
	 */
	public static void readProperties(){
		// The stream is declared outside the try so the finally block can close it. If the
		// FileInputStream constructor throws, the stream stays null, and the null check skips the
		// close.
		InputStream inputStream = null;
		// The path is kept outside the try so the catch block can name the file that failed. For
		// example, an execution path of "/opt/app" gives "/opt/app/config.properties".
		String path = "";
		Properties prop = new Properties();
		try{
			/*Location of the project configuration file*/
			CommonUtil commonUtil = new CommonUtil();
			path = commonUtil.getExecutionPath() + "/config.properties";

			inputStream = new FileInputStream( path );
			// The load runs before any field is assigned. If it throws an IOException, no field
			// changes, and each field keeps its value from the previous successful call, or null.
			prop.load( inputStream );
			// Property keys are case-sensitive, so each key must appear in the file exactly as
			// written here, or the field becomes null.
			tessDataPath = prop.getProperty ( "SHTessDataPath" );
			dbGenerator = prop.getProperty ( "DBGENERATOR" );

			ignoredTags = prop.getProperty ( "SHIgnoredTags" );
			aiEngine = prop.getProperty ( "SHAIEngine" );
			attendedMode = prop.getProperty ( "SHAttendendMode" );
			rootPath = prop.getProperty ( "SHRootPath" );
			objectRepositoryName = prop.getProperty ( "SHObjectRepositoryName" );
			maxObjectVersions = prop.getProperty ( "SHMaxObjectVersions" );
			// LogCommon.level reads this field right after the method returns, so a failed read
			// leaves the logger level unchanged from the last good configuration.
			reportLevel = prop.getProperty ( "SHReportLevel" );
			exhaustiveLocation = prop.getProperty ( "SHExhaustiveLocation" );
			scriptsSrcPath = prop.getProperty ( "SHScriptSrcPath" );
			updateScripts = prop.getProperty ( "SHUpdateScripts" );
			projectClassPath = prop.getProperty ( "SHProjectClassPath" );
			training = prop.getProperty ( "SHTraining" );
			
		}catch (IOException e){
			// log4j directly: LogCommon reads these properties to build its loggers.
			Logger.getLogger(PropertiesManager.class.getName()).error("Can't read " + path);
		} finally{
			// The close happens in finally so the file handle is released whether the load
			// succeeds or fails.
			if (inputStream != null){
				try{
					// An error on close is swallowed on purpose. By that point, every field has
					// already been assigned, or the load error has already been logged.
					inputStream.close();
				}catch (IOException e){
					// errores al cerrar se ignoran
				}
			}
		}
	}
}
