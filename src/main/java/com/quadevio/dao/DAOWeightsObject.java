/*
 * Stores and reads the learned weights of one object in WEIGHTSOBJECT and its bias in WEIGHTSBIAS,
 * both keyed by the identify string. A WEIGHTSOBJECT row holds the key in its first column and
 * weight columns after it, including MAXWEIGHT. insertIntoWeightsObject writes a row from a list,
 * selectAllWeightsFromWeightsObject returns it as doubles in column order, and updateWeightsObject
 * rewrites it from attribute weights alone, recomputing MAXWEIGHT as their sum. Each method opens
 * and closes its own connection. Database failures are logged and turned into a null, a default or
 * a no-op rather than thrown.
 */
package com.quadevio.dao;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.db.DataBaseConnection;
import com.quadevio.log.LogCommon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DAOWeightsObject {
	private static final Logger log = LogCommon.getLogger(DAOWeightsObject.class.getName());

	/** 
	 * This method is used to insert params in weightsObject database (the table where the calculated weights are inserted)
	 * @param weights
	 * @param identify
	 */
	public static void insertIntoWeightsObject(List<Float> weights, String identify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> List<Float>, identify="+ identify);
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table WEIGHTSOBJECT");
		String sql = "INSERT INTO WEIGHTSOBJECT VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement pstmt = null;
		try {
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, identify);

			// Element i goes to parameter i+2 because parameter 1 is the key, so the list should
			// supply one value per remaining placeholder, in table column order.
			for (int i = 0; i < weights.size(); i++) {
				pstmt.setFloat(i+2, weights.get(i));
			}
			pstmt.executeUpdate();
			log.debug("Inserted weights in weightsObject table");
		} catch (Exception e) {
			log.error("Can't insert weights in weightsObject table");
			log.debug(CommonUtil.getStackTraceException(e));
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				log.debug(CommonUtil.getStackTraceException(e));
			}
			DataBaseConnection.close(connection);
			log.debug("WEIGHTSOBJECT connection has been closed");
		}
	}
	
	/** 
	 * Method used with an specific object identifier to check the weight of each attribute
	 * @param identify
	 * @return
	 */
	public static List<Double> selectAllWeightsFromWeightsObject(String identify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify="+ identify);
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table WEIGHTSOBJECT");
		ResultSet result = null;
		PreparedStatement pstmt = null;
		String sql = "SELECT * FROM WEIGHTSOBJECT WHERE IDENTIFY = ?";
		List<Double> weights = new ArrayList<Double>();
		
		try {
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, identify);
			result = pstmt.executeQuery();
			// Only the first matching row is read, and values come back as doubles, unlike the
			// float standard weights.
			result.next();
			int totalCol = result.getMetaData().getColumnCount();

			// skip the first column (identify), read the rest
			for (int i = 2; i <= totalCol; i++) {
				weights.add(result.getDouble(i));
			}
			return weights;
		} catch (Exception e) {
			log.error("Can't select all weights");
			log.debug(CommonUtil.getStackTraceException(e));
			// null signals any failure to callers.
			return null;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (Exception e) {
				try {
					if (result != null) {
						result.close();
					}
				} catch (Exception e2) {
					log.debug(CommonUtil.getStackTraceException(e2));
				}
			}
			DataBaseConnection.close(connection);
			log.debug("WEIGHTSOBJECT connection has been closed");
		}
	}
	
	/** 
	 * Method used to update the weights in the WEIGHTSOBJECT database. The max weight is stored as the sum of all weights
	 * @param weights
	 * @param identify
	 */
	public static void updateWeightsObject(double[] weights, String identify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> double[], identify="+ identify);
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table WEIGHTSOBJECT");
		// The statement has 57 SET columns, MAXWEIGHT plus 56 attribute columns from ID to
		// NEARBY_IMG9, then IDENTIFY as parameter 58.
		String sql = "UPDATE WEIGHTSOBJECT SET MAXWEIGHT=?,ID=?,NAME=?,CLASS=?,XPATH=?,CSSSELECTOR=?,POSX=?,POSY=?,WIDTH=?,HEIGHT=?,TAG=?,TYPE=?,CHILDNUMBER=?,SIBLINGSNUMBER=?,NUMSIBLINGR=?,NUMSIBLINGL=?,CONTENTEDITABLE=?,ENABLED=?,HREF=?,SRC=?,ALT=?,TITLE=?,TEXT=?,TEXTLENGTH=?,MAXLENGTH=?,SIZE=?,COLOR=?,ACTION=?,ROWS=?,COLS=?,REQUIRED=?,READONLY=?,VALUE=?,ISIDUNIQUE=?,TOTALIDS=?,ISNAMEUNIQUE=?,TOTALNAMES=?,ISCLASSUNIQUE=?,TOTALCLASSNAME=?,LINKTEXT=?,NUMATTRIBUTES=?,TEXTSIBLINGPREV=?,TEXTSIBLINGNEXT=?,TEXTPARENT=?,LEFTTEXT=?,TOPTEXT=?,RIGHTTEXT=?,BOTTOMTEXT=?, NEARBY_IMG1=?, NEARBY_IMG2=?, NEARBY_IMG3=?, NEARBY_IMG4=?,NEARBY_IMG5=?,NEARBY_IMG6=?,NEARBY_IMG7=?,NEARBY_IMG8=?,NEARBY_IMG9=? WHERE IDENTIFY=?";
		PreparedStatement pstmt = null;
		try {
			pstmt = connection.prepareStatement(sql);
			int pos = 0;
			double maxWeight = 0;
			// MAXWEIGHT is recomputed as the sum of the array on each update; for example, 56
			// weights of 0.05 give 2.8.
			for (int i = 0; i < weights.length; i++) {
				maxWeight = maxWeight + weights[i];
			}
			pstmt.setDouble(1, maxWeight);
			// weights[i] goes to parameter i+2, so the array holds attribute weights only, in SET
			// order from ID onward, and should have 56 entries.
			for (int i = 0; i < weights.length; i++) {
				pstmt.setDouble(i + 2, weights[i]);
				pos++;
			}
			// pos equals weights.length after the loop, so the key lands just after the last
			// weight: parameter 58 for a 56-entry array.
			pstmt.setString(pos + 2, identify);
			pstmt.executeUpdate();
			log.debug("Updated weights");
		} catch (SQLException e) {
			log.error("Error querying GoldenMaster Database. It could not be updated the weights in WEIGHTSOBJECT table");
			log.debug(CommonUtil.getStackTraceException(e));
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				log.debug(CommonUtil.getStackTraceException(e));
			}
			DataBaseConnection.close(connection);
			log.debug("WEIGHTSOBJECT connection has been closed");
		}
	}	

	/**
	 * Reads the bias that the Hamming engine learnt with the weights of an object
	 * @param identify
	 * @param defaultBias returned when no bias is stored for the object
	 * @return the stored bias, or defaultBias
	 */
	public static double selectBiasFromWeightsBias(String identify, double defaultBias) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> identify="+ identify);
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table WEIGHTSBIAS");
		ResultSet result = null;
		PreparedStatement pstmt = null;
		try {
			pstmt = connection.prepareStatement("SELECT BIAS FROM WEIGHTSBIAS WHERE IDENTIFY = ?");
			pstmt.setString(1, identify);
			result = pstmt.executeQuery();
			// With no row this returns defaultBias; otherwise it returns the BIAS column of the
			// first row.
			return result.next() ? result.getDouble(1) : defaultBias;
		} catch (Exception e) {
			log.error("Can't select bias");
			log.debug(CommonUtil.getStackTraceException(e));
			// Any failure also falls back to defaultBias, so callers cannot tell a missing bias
			// from an error.
			return defaultBias;
		} finally {
			try {
				if (result != null) {
					result.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				log.debug(CommonUtil.getStackTraceException(e));
			}
			DataBaseConnection.close(connection);
			log.debug("WEIGHTSBIAS connection has been closed");
		}
	}

	/**
	 * Stores the bias that the Hamming engine learnt with the weights of an object
	 * @param bias
	 * @param identify
	 */
	public static void updateBiasInWeightsBias(double bias, String identify) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> bias=" + bias + ", identify="+ identify);
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table WEIGHTSBIAS");
		PreparedStatement pstmt = null;
		try {
			// INSERT OR REPLACE is SQLite syntax: a new row that conflicts with a unique
			// constraint replaces the old row, so repeated calls act as an upsert when IDENTIFY is
			// unique.
			pstmt = connection.prepareStatement("INSERT OR REPLACE INTO WEIGHTSBIAS VALUES (?,?)");
			pstmt.setString(1, identify);
			pstmt.setDouble(2, bias);
			pstmt.executeUpdate();
			log.debug("Updated bias");
		} catch (Exception e) {
			log.error("Can't store bias in WEIGHTSBIAS table");
			log.debug(CommonUtil.getStackTraceException(e));
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				log.debug(CommonUtil.getStackTraceException(e));
			}
			DataBaseConnection.close(connection);
			log.debug("WEIGHTSBIAS connection has been closed");
		}
	}
}
