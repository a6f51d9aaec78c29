/*
 * Opens and closes the SQLite connections used by the DAO classes. Each call to connect reloads
 * the properties and opens a new connection, which the caller passes to close when done.
 */
package com.quadevio.db;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DataBaseConnection {
	private static final Logger log = LogCommon.getLogger(DataBaseConnection.class.getName());
	
	public static Connection connect() {
		Connection connect = null;
		try {
			// The properties are reloaded on each call so rootPath and objectRepositoryName are
			// set before the URL is built; for example, rootPath /data and name repo give
			// jdbc:sqlite:/data/repo.db.
			PropertiesManager.readProperties();
			// The SQLite file lives at rootPath/objectRepositoryName.db.
			connect = DriverManager.getConnection("jdbc:sqlite:" + PropertiesManager.rootPath + "/" + PropertiesManager.objectRepositoryName + ".db");
		} catch (SQLException ex) {
			log.error("Problems with DB connection.");
			log.debug(CommonUtil.getStackTraceException(ex));
		}
		// This is null when the driver throws SQLException.
		return connect;
	}
	
	public static void close(Connection connect) {
		try {
			connect.close();
		} catch (SQLException ex) {
			log.error("Can't close the connection");
			log.debug(CommonUtil.getStackTraceException(ex));
		}
	}
}
