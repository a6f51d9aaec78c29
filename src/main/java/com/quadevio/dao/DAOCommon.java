package com.quadevio.dao;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.db.DataBaseConnection;
import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Requests shared by every table of the object repository. Table and column names are joined into
 * the SQL, because placeholders cannot stand for them; callers pass names of the schema.
 */
public class DAOCommon {
	private static final Logger log = LogCommon.getLogger(DAOCommon.class.getName());

	/**
	 * Creates the object repository by running the schema script named by DBGENERATOR, which ships
	 * with the main code. Statements are separated by ';'.
	 */
	public static void generateDB() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		PropertiesManager.readProperties();
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, generating tables");
		Statement stmt = null;
		try (InputStream in = DAOCommon.class.getResourceAsStream("/" + PropertiesManager.dbGenerator)) {
			String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			stmt = connection.createStatement();
			for (String sql : script.split(";")) {
				if (!sql.trim().isEmpty()) {
					stmt.executeUpdate(sql);
				}
			}
			log.info("Object repository has been created");
		} catch (Exception e) {
			log.error("Can't create the object repository");
			log.debug(CommonUtil.getStackTraceException(e));
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				log.debug(CommonUtil.getStackTraceException(e));
			}
			DataBaseConnection.close(connection);
		}
	}

	/**
	 * Stores the content of a file in a BLOB column of the IDENTIFY row
	 *
	 * @param table Table of the row
	 * @param identify Identifier of the row
	 * @param column BLOB column
	 * @param filename Path of the file to store
	 * @param version Version of the row, or "" for every row of the identifier
	 */
	public static void insertBlob(String table, String identify, String column, String filename, String version) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> table=" + table + ", identify=" + identify
				+ ", column=" + column + ", filename=" + filename + ", version=" + version);
		Connection connection = DataBaseConnection.connect();
		String sql = "UPDATE " + table + " SET " + column + " = ? WHERE IDENTIFY = ?"
				+ (version.isEmpty() ? "" : " AND VERSION = ?");
		PreparedStatement pstmt = null;
		try {
			pstmt = connection.prepareStatement(sql);
			pstmt.setBytes(1, Files.readAllBytes(Paths.get(filename)));
			pstmt.setString(2, identify);
			if (!version.isEmpty()) {
				pstmt.setString(3, version);
			}
			pstmt.executeUpdate();
			log.debug("Stored file in the BLOB column " + column + " from " + table);
		} catch (Exception e) {
			log.error("Can't store file in " + table + " table");
			log.debug(CommonUtil.getStackTraceException(e));
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
				log.debug(CommonUtil.getStackTraceException(e));
			}
			DataBaseConnection.close(connection);
		}
	}

	/**
	 * Checks whether a table holds a row of the identifier
	 *
	 * @param identify Identifier searched
	 * @param table Table searched
	 * @return true if at least one row exists
	 */
	public static boolean existSelectedRowInTable(String identify, String table) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify=" + identify + ", table=" + table);
		Connection connection = DataBaseConnection.connect();
		String sql = "SELECT COUNT(*) FROM " + table + " WHERE IDENTIFY = ?";
		PreparedStatement pstmt = null;
		ResultSet result = null;
		try {
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, identify);
			result = pstmt.executeQuery();
			return result.getInt(1) > 0;
		} catch (Exception e) {
			log.error("Can't select rows from " + table + " table");
			log.debug(CommonUtil.getStackTraceException(e));
		} finally {
			try {
				if (result != null)
					result.close();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
				log.debug(CommonUtil.getStackTraceException(e));
			}
			DataBaseConnection.close(connection);
		}
		return false;
	}

	/**
	 * Writes a BLOB column of the IDENTIFY row to a file
	 *
	 * @param table Table of the row
	 * @param identify Identifier of the row
	 * @param column BLOB column
	 * @param fileName Path of the file written
	 */
	public static void exportBlob(String table, String identify, String column, String fileName) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> table=" + table + ", identify=" + identify
				+ ", column=" + column + ", fileName=" + fileName);
		Connection connection = DataBaseConnection.connect();
		String sql = "SELECT " + column + " FROM " + table + " WHERE IDENTIFY = ?";
		PreparedStatement pstmt = null;
		ResultSet result = null;
		try {
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, identify);
			result = pstmt.executeQuery();
			Files.write(Paths.get(fileName), result.getBytes(1));
			log.debug("Exported BLOB column " + column + " from " + table);
		} catch (Exception e) {
			log.error("Can't export file from " + table + " table");
			log.debug(CommonUtil.getStackTraceException(e));
		} finally {
			try {
				if (result != null)
					result.close();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
				log.debug(CommonUtil.getStackTraceException(e));
			}
			DataBaseConnection.close(connection);
		}
	}

	/**
	 * Renames an identifier in a table
	 *
	 * @param oldIdentify Identifier to replace
	 * @param newIdentify New identifier
	 * @param table Table updated
	 */
	public static void updateIdentify(String oldIdentify, String newIdentify, String table) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> oldIdentify=" + oldIdentify
				+ ", newIdentify=" + newIdentify + ", table=" + table);
		Connection connection = DataBaseConnection.connect();
		String sql = "UPDATE " + table + " SET IDENTIFY = ? WHERE IDENTIFY = ?";
		PreparedStatement pstmt = null;
		try {
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, newIdentify);
			pstmt.setString(2, oldIdentify);
			pstmt.executeUpdate();
			log.debug("Identifier updated in " + table);
		} catch (Exception e) {
			log.error("Can't update identifier in " + table + " table");
			log.debug(CommonUtil.getStackTraceException(e));
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
				log.debug(CommonUtil.getStackTraceException(e));
			}
			DataBaseConnection.close(connection);
		}
	}
}
