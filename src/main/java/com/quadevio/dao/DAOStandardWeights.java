/*
 * Reads and seeds rows of the STANDARDWEIGHTS table, where each row holds an object type key
 * followed by float weight columns. Each method opens its own connection through
 * DataBaseConnection, runs one prepared statement, and closes the statement and connection in a
 * finally block. Calls therefore need no order and share only the constants below. A row written
 * by insertIntoStandardWeights is read back by selectAllWeightsFromStandardWeights as a list whose
 * first element is the max weight.
 */
package com.quadevio.dao;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.db.DataBaseConnection;
import com.quadevio.log.LogCommon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DAOStandardWeights {
	private static final Logger log = LogCommon.getLogger(DAOStandardWeights.class.getName());
	
	/**
	 * Sum of the default weights: parameters 3 to 58 are 56 attributes, and 56 times 0.05 gives
	 * 2.8.
	 */
	private static final float MAXWEIGHTS = 2.8f;
	private static final float WEIGHT = 0.05f;
	/**
	 * Highest parameter index bound by the insert, so it must equal the number of placeholders in
	 * its statement.
	 */
	private static final int TOTALATTR = 58;
	
	/** 
	 * Method used to check the standard weights of an object type
	 * @param objectType
	 * @return
	 */
	public static List<Float> selectAllWeightsFromStandardWeights(String objectType) {
		// getStackTrace()[0] is this method's own frame, so the log line names the method.
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> objectType="+ objectType);
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table STANDARDWEIGHTS");
		ResultSet result = null;
		PreparedStatement pstmt = null;
		String sql = "SELECT * FROM STANDARDWEIGHTS WHERE OBJECTTYPE = ?";
		List<Float> weights = new ArrayList<Float>();
		
		try {
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, objectType);
			result = pstmt.executeQuery();
			// Only the first matching row is read.
			result.next();
			int totalCol = result.getMetaData().getColumnCount();

			// skip the first column (the object type), read the rest
			for (int i = 2; i <= totalCol; i++) {
				// Column 2, the max weight, becomes element 0, followed by one entry per
				// attribute.
				weights.add(result.getFloat(i));
			}
			return weights;
		} catch (Exception e) {
			log.error("Can't select weights");
			log.debug(CommonUtil.getStackTraceException(e));
			// Callers get null, not an empty list, on any failure.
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
				// If closing the statement threw, the result set is closed on its own so it is not
				// left open.
				try {
					if (result != null) {
						result.close();
					}
				} catch (Exception e2) {
					log.debug(CommonUtil.getStackTraceException(e2));
				}
			}
			DataBaseConnection.close(connection);
			log.debug("STANDARDWEIGHTS connection has been closed");
		}
	}
	
	/**
	 * Inserts a row of standard weights for the given tag: the max weight followed by the default weight for every attribute
	 * @param tag
	 */
	public static void insertIntoStandardWeights(String tag) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> tag="+ tag);
		Connection connection = DataBaseConnection.connect();

		log.debug("Connected to database, table STANDARDWEIGHTS");

		String sql = "INSERT INTO STANDARDWEIGHTS VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement pstmt = null;
		try {
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, tag);
			// Parameter 2 is the max weight, which equals the sum of all the default weights bound
			// below.
			pstmt.setFloat(2, MAXWEIGHTS);

			// Parameters 3 to 58 each get the default weight WEIGHT.
			for (int i = 3; i <= TOTALATTR; i++) {
				pstmt.setFloat(i, WEIGHT);
			}
			pstmt.executeUpdate();

			log.debug("New weights have been inserted in the STANDARDWEIGHTS table");
		} catch (Exception e) {
			// Failures are only logged, so the caller gets no signal that the row was not written.
			log.error("Can't insert weights in STANDARDWEIGHTS table");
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
			log.debug("STANDARDWEIGHTS connection has been closed");
		}
	}
}
