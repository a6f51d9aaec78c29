package com.quadevio.log;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.properties.PropertiesManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Clase que configura la inicializacion de los logger
 */
public class LogCommon
{

	/**
	 * Metodo que obtiene el logger con el nombre o clase que lo solicita
	 * @param String con el nombre de la clase
	 * @return Objeto de tipo logger
	 */
	public static Logger getLogger ( String className )
	{
		Logger log = Logger.getLogger ( className );
		// The level is set before log4j.properties is applied, so a level that file names for this
		// logger is applied afterwards and takes precedence. The file is parsed again on every
		// call.
		LogCommon.level ( log );
		CommonUtil commonUtil = new CommonUtil ();
		PropertyConfigurator.configure ( commonUtil.getExecutionPath() + "/log4j.properties" );
		return log;
	}
	
	/**
	 * Metodo que establece el nivel generado por el logger
	 * @param Logger instanciado por una clase preexistente
	 * @return void
	 */
	public static void level ( Logger log )
	{
		PropertiesManager.readProperties();
		
		// A missing setting maps to "" because switching on a null String throws
		// NullPointerException. The match is case-sensitive, so "debug" or an unknown value falls
		// back to ERROR.
		switch ( PropertiesManager.reportLevel == null ? "" : PropertiesManager.reportLevel )
		{
			case "DEBUG":
				log.setLevel ( Level.DEBUG );
				break;
				
			case "INFO":
				log.setLevel ( Level.INFO );
				break;
			
			case "ERROR":
				log.setLevel ( Level.ERROR );
				break;
				
			default:
				log.setLevel ( Level.ERROR );
				break;
		}
	}
}
