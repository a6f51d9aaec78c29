/*
 * Reads and writes rows of OBJECTSVERSIONS, where each document identifier can have several
 * versioned rows of string attributes followed by image BLOB columns. Every method opens its own
 * connection through DataBaseConnection, runs one prepared statement, and closes the statement,
 * result set and connection in its finally block, so no state is shared between calls. Most
 * queries order versions by text length and then by text, which makes numeric version strings sort
 * as numbers. Errors are logged and turned into a default result ("", "0", 0, a partial list or
 * null) instead of being thrown, so callers must check for these defaults. getTotalVersions,
 * selectFirstVersion and deleteFirstVersion together let a caller count a document's versions and
 * remove its oldest one.
 */
package com.quadevio.dao;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.db.DataBaseConnection;
import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class that manages every request to the OBJECTSVERSIONS table
 *
 */
public class DAOObjectVersions {
	private static final Logger log = LogCommon.getLogger(DAOObjectVersions.class.getName());
	/**
	 * Count of trailing BLOB columns that an insert fills with NULL; the images are read back
	 * later through selectImageByVersion.
	 */
	private static final int NUMBER_OF_IMAGES = 10;
	
	
	/**Method that inserts attributes in the OBJECTSVERSIONS table
	 * 
	 * @param list Attributes that will be inserted in OBJECTSVERSIONS table
	 */
	public static void insertIntoObjectsVersions(List<String> list)  {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName()+
				" --> List<String>");
		
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table OBJECTSVERSIONS");
		
		// The list size plus NUMBER_OF_IMAGES must equal the number of placeholders here,
		// otherwise binding or executing fails and the error is only logged.
		String sql = "INSERT INTO OBJECTSVERSIONS VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";		
		PreparedStatement pstmt = null;
			
		
		try {
			pstmt = connection.prepareStatement(sql);
			
			// Parameters are 1-based: with a 3-item list, indexes 1 to 3 get the strings and 4 to
			// 13 get NULL BLOBs.
			for(int i = 0; i < list.size(); i++){
		    	pstmt.setString(i+1, list.get(i));
		    }
			for(int i = list.size(); i < list.size() + NUMBER_OF_IMAGES; i++){
				pstmt.setNull(i+1, Types.BLOB);
			}
			pstmt.executeUpdate();
			log.debug("Attributes saved in OBJECTSVERSIONS table");
		} catch (Exception e1) {
			log.error("Can't insert attributes in OBJECTSVERSIONS table");
			log.debug(CommonUtil.getStackTraceException(e1));
		}finally {			
			try{                     
				if(pstmt != null)
					pstmt.close();			
			}catch (Exception e) {
				log.debug(CommonUtil.getStackTraceException(e));
		    }
			DataBaseConnection.close(connection);
			log.debug("OBJECTSVERSIONS connection has been closed");
		}
	}
	
	
	
	/**Method that selects an specific attribute of the OBJECTSVERSIONS table  
	 * 
	 * @param identify conditional for the query.
	 * @param attribute Obtained attribute.  
	 * @return Selected attribute
	 */
	public static String selectAttributeFromObjectVersions(String identify, String attribute) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName()+
				" --> identify="+identify+
				", attribute="+attribute);
		
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table OBJECTSVERSIONS");
		
		ResultSet result = null;
		
		// The column name is spliced into the text because placeholders can only bind values; only
		// identify is bound. Sorting by LENGTH first puts "10" above "9", so the first row is the
		// highest version.
		String sql = new StringBuilder("SELECT ")
			    .append(attribute)
			    .append(" FROM ")
			    .append(PropertiesManager.OBJECTSVERSIONS)
			    .append(" WHERE ")
			    .append(PropertiesManager.IDENTIFY)
			    .append(" = ? ")
			    .append("ORDER BY LENGTH(")
			    .append(PropertiesManager.VERSION)
			    .append(") DESC, ")
			    .append(PropertiesManager.VERSION)
			    .append(" DESC").toString();	

			
		PreparedStatement pstmt = null;		
		
		try {   		
			pstmt = connection.prepareStatement(sql);			
			pstmt.setString(1, identify);
			result = pstmt.executeQuery();
			// With no matching row, reading the column throws, so the catch below turns that case
			// into "".
			result.next();
			String res = result.getString(attribute);
			
			// A NULL column makes res null, and the call throws; that exception is also caught and
			// ends in "".
			if (res.isEmpty()){
				return "";
			} else{
				return res;
			}
			
		} catch (Exception e) {
			log.error("Attribute can't be selected");
			log.debug(CommonUtil.getStackTraceException(e));
		}finally {
			// The finally block runs before either return above, so the connection is closed on
			// every path.
			try{                     
				if(pstmt!= null)
					pstmt.close();
				if(result != null) 
					result.close();
			}catch (Exception e) {
				if(result != null) {
		            try {
		            	result.close();
		            } catch (Exception e1) {
		            	log.debug(CommonUtil.getStackTraceException(e1));
		            }
		        }
		    }
			
			DataBaseConnection.close(connection);
			log.debug("OBJECTSVERSIONS connection has been closed");
		}
	    // Reached only when the try block threw.
	    return ""; 
	}
	
	
	/**Method that selects all attributes of the OBJECTSVERSIONS table
	 * 
	 * @param identify conditional for the query.
	 * @param numberOfAttributes total of attributes. 
	 * @return List with all selected attributes
	 */
	public static List<String> selectAllAttributeFromObjectVersions(String identify, int numberOfAttributes) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName()+
				" --> identify="+identify+
				", numberOfAttributes="+numberOfAttributes);
		
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table OBJECTSVERSIONS");
		
		ResultSet result = null;
		
		// VERSION is ordered here as plain text with no length key, so among "9" and "10" the row
		// with "9" comes first.
		String sql = "SELECT * FROM OBJECTSVERSIONS WHERE IDENTIFY = ? ORDER BY VERSION DESC LIMIT 1";	

			
		PreparedStatement pstmt = null;
		ArrayList<String> list = new ArrayList<>();
		try {   		
			pstmt = connection.prepareStatement(sql);			
			pstmt.setString(1, identify);
			result = pstmt.executeQuery();
			result.next();		
			
			// The first two columns are skipped and the next numberOfAttributes are read: for 4
			// attributes, columns 3, 4, 5 and 6.
			for(int i = 3 ; i <= numberOfAttributes+2; i++ ){
				list.add(result.getString(i));
			}
			
			return list;			
		} catch (Exception e1) {
			log.error("Can't select all attributes");
			log.debug(CommonUtil.getStackTraceException(e1));
		}finally {
			try{                     
				if(pstmt!= null)
					pstmt.close();
				if(result != null) 
					result.close();
			}catch (Exception e) {
				if(result != null) {
		            try {
		            	result.close();
		            } catch (Exception e1) {
		            	log.debug(CommonUtil.getStackTraceException(e1));
		            }
		        }
		    }
			
			DataBaseConnection.close(connection);
			log.debug("OBJECTSVERSIONS connection has been closed");
			
		}
	    // If reading failed partway, this returns the values collected so far, which may be an
	    // empty list.
	    return list;		   
	}
	
	
	
	
	/**Method that selects all attributes of the OBJECTSVERSIONS table with specific version
	 * 
	 * @param identify conditional for the query.
	 * @param numberOfAttributes total of attributes
	 * @param version Version to be search
	 * @return List with all selected attributes
	 */
	public static List<String> selectAllAttributeFromObjectVersionsByVersion(String identify, int numberOfAttributes, 
																			String version) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName()+
				" --> identify="+identify+
				", numberOfAttributes="+numberOfAttributes+
				", version="+version);
		
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table OBJECTSVERSIONS");
		
		ResultSet result = null;
		
		// Matches one exact version string, so "2" and "02" are different versions.
		String sql = "SELECT * FROM OBJECTSVERSIONS WHERE IDENTIFY = ? AND VERSION = ?";	

			
		PreparedStatement pstmt = null;
		ArrayList<String> list = new ArrayList<>();		
		
		try {   		
			pstmt = connection.prepareStatement(sql);			
			pstmt.setString(1, identify);
			pstmt.setString(2, version);
			result = pstmt.executeQuery();
			result.next();		
			
			// Same column range as the latest-version query: columns 3 to numberOfAttributes + 2.
			for(int i = 3 ; i <= numberOfAttributes+2; i++ ){
				list.add(result.getString(i));
			}
			
			return list;
			
		} catch (Exception e1) {
			log.error("Can't select all attributes");
			log.debug(CommonUtil.getStackTraceException(e1));
		}finally {
			try{                     
				if(pstmt!= null)
					pstmt.close();
				if(result != null) 
					result.close();
			}catch (Exception e) {
				if(result != null) {
		            try {
		            	result.close();
		            } catch (Exception e1) {
		            	log.debug(CommonUtil.getStackTraceException(e1));
		            }
		        }
		    }
			DataBaseConnection.close(connection);
			log.debug("OBJECTSVERSIONS connection has been closed");
		}
	    return list;		   
	}
	
	
	/**Method that selects the latest version of a document in the OBJECTSVERSIONS table
	 * 
	 * @param identify conditional for the query.
	  * @return Latest version, or "0" if there is none
	 */
	public static String selectVersionFromObjectsVersion(String identify) {		
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName()+
				" --> identify="+identify);
		
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table OBJECTSVERSIONS");
		
		ResultSet result = null;
		
		// Same length-then-text order as the single-attribute lookup, so the first row holds the
		// highest version.
		String sql = "SELECT VERSION FROM OBJECTSVERSIONS WHERE IDENTIFY = ?"
				+ " ORDER BY LENGTH(VERSION) DESC, VERSION DESC";	

			
		PreparedStatement pstmt = null;		
		
		try {   		
			pstmt = connection.prepareStatement(sql);			
			pstmt.setString(1, identify);
			result = pstmt.executeQuery();
			// "0" stands for no stored version; the same value is also returned when the query
			// fails.
			if (!result.next()){
				return "0";
			}else{			
				return result.getString("VERSION");
			}			
		} catch (Exception e) {
			log.error("Can't select version");
			log.debug(CommonUtil.getStackTraceException(e));
		}finally {
			try{                     
				if(pstmt!= null)
					pstmt.close();
				if(result != null) 
					result.close();
			}catch (Exception e) {
				try {
					if(result != null) 
						result.close();
				} catch (Exception e1) {
					log.debug(CommonUtil.getStackTraceException(e1));
				}
		    }
			DataBaseConnection.close(connection);
			log.debug("OBJECTSVERSIONS connection has been closed");
			
		}
	    return "0";		   
	}
	
	
	/**Method that search a file in the OBJECTSVERSIONS table and saves it in the given path
	 * 
	 * @param identify conditional for the query.
	 * @param attribute Obtained attribute. 
	 * @param filename Path where the file will be saved. 
	 * @param version Version of the document that needs to be find
	 * @return File saved in the given path, or null on failure. 
	 */
	public static File selectImageByVersion(String identify, String attribute, String filename, String version) {	
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName()+
				" --> identify="+identify+
				", filename="+filename+
				", version="+version);
		
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table OBJECTSVERSIONS");
		
		String selectSQL = "";
		ResultSet rs = null;
		FileOutputStream fos = null;
		PreparedStatement pstmt = null;

	    File file = new File(filename);		
		
		
		try {
			
			// An empty version selects the column from the highest version; any other value
			// selects that exact version and needs a second bound parameter.
			if(version.isEmpty()){
	    		selectSQL = new StringBuilder("SELECT ")
	    			    .append(attribute)
	    			    .append(" FROM ")
	    			    .append(PropertiesManager.OBJECTSVERSIONS)
	    			    .append(" WHERE ")
	    			    .append(PropertiesManager.IDENTIFY)
	    			    .append(" =? ")
	    			    .append("ORDER BY LENGTH(")
	    			    .append(PropertiesManager.VERSION)
	    			    .append(") DESC, ")
	    			    .append(PropertiesManager.VERSION)
	    			    .append(" DESC").toString();
	    	}else{
	    		selectSQL = new StringBuilder("SELECT ")
	    			    .append(attribute)
	    			    .append(" FROM ")
	    			    .append(PropertiesManager.OBJECTSVERSIONS)
	    			    .append(" WHERE ")
	    			    .append(PropertiesManager.IDENTIFY)
	    			    .append(" =? AND ")
	    			    .append(PropertiesManager.VERSION)
	    			    .append("=?").toString();
	    	}
			
			pstmt = connection.prepareStatement(selectSQL);
		    pstmt.setString(1, identify);
		    // Only the exact-version query has a second placeholder, so it is bound only when a
		    // version is given.
		    if(!version.isEmpty()){
				pstmt.setString(2, version);
		    }    
		    rs = pstmt.executeQuery();
		    rs.next();

		    // The output file is created before the column is read, so a later failure can leave
		    // an empty or partly written file behind while null is returned.
		    fos = new FileOutputStream(file);
		    InputStream input = rs.getBinaryStream(attribute);
		    byte[] buffer = new byte[1];
		    // Copies one byte per read; read returns -1 at end of stream, which ends the loop. A
		    // NULL column gives a null stream and a NullPointerException, caught below.
		    while(input.read(buffer) > 0){
		      fos.write(buffer);
		    }			
		} catch (SQLException | IOException | NullPointerException ee) {
			// Returning from the catch still runs the finally block, so resources are released
			// before null reaches the caller.
			log.debug("Can't select all images");
		    return null;	
	    }finally {
			try{                     
				if(rs!= null)
					rs.close();			
				if(pstmt!= null)
					pstmt.close();
		    	if(fos!= null)
		    		fos.close();
			}catch (SQLException | IOException e) {
		        try {
		        	if(fos!= null)
		        		fos.close();
					pstmt.close();
				} catch (Exception e1) {
					try {
						pstmt.close();
					} catch (Exception e2) {
						log.debug(CommonUtil.getStackTraceException(e2));
					}
				}
			}
			DataBaseConnection.close(connection);
			log.debug("OBJECTSVERSIONS connection has been closed");
			
		}
		return file;       
	   }
	
	
	/**Method that counts the amount of documentations associated to a specific identifier
	 * 
	 * @param identify Identifier that will be searched 
	 * @return Amount of versions related to an identifier
	 */
	public static int getTotalVersions (String identify) { 
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName()+
				" --> identify="+identify);
		
		Connection connection = DataBaseConnection.connect();		
		log.debug("Connected to database, table OBJECTSVERSIONS");
		
		ResultSet result = null;
		
		// COUNT(*) always yields exactly one row, so next() succeeds and an unknown identifier
		// gives 0.
		String sql = "SELECT COUNT(*) FROM OBJECTSVERSIONS WHERE IDENTIFY = ?";
		PreparedStatement pstmt = null;
		
		try {
			
			pstmt = connection.prepareStatement(sql);			
			pstmt.setString(1, identify);
			result = pstmt.executeQuery();
			result.next();
			return result.getInt(1);
			
		} catch (Exception e) {
			log.error("Can't count total of versions");
			log.debug(CommonUtil.getStackTraceException(e));
		}finally {
			try{                     
				if(pstmt!= null)
					pstmt.close();
				if(result != null) 
					result.close();
			}catch (Exception e) {
				try {
					if(result != null) {
						result.close();
					}
				} catch (Exception e1) {
					log.debug(CommonUtil.getStackTraceException(e1));
				}
		    }
			DataBaseConnection.close(connection);
			log.debug("OBJECTSVERSIONS connection has been closed");
		}	
		return 0;
	}
	
	
	/**Method that deletes the oldest version of a document
	 * 
	 * @param identify Identifier that will help to delete the oldest version
	 */
	public static void deleteFirstVersion(String identify) {		
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName()+
				" --> identify="+identify);
		
		Connection connection = DataBaseConnection.connect();		
		log.debug("Connected to database, table OBJECTSVERSIONS");
		
		// The subquery picks the lowest version with the reverse of the length-then-text order,
		// e.g. "9" before "10"; every row with that identifier and version is removed.
		String sql = "DELETE FROM OBJECTSVERSIONS WHERE IDENTIFY = ? AND VERSION ="
				+ " (SELECT VERSION FROM OBJECTSVERSIONS WHERE IDENTIFY =? "
				+ " ORDER BY LENGTH(VERSION) ASC, VERSION ASC LIMIT 1)";	
		PreparedStatement pstmt = null;
		
		try {
			
			pstmt = connection.prepareStatement(sql);			
			pstmt.setString(1, identify);
			// The identifier is bound twice: once for the outer DELETE and once for the subquery.
			pstmt.setString(2, identify);
			pstmt.executeUpdate();
						
			log.debug("Deleted first version");
		} catch (Exception e) {
			log.error("Can't delete first version");
			log.debug(CommonUtil.getStackTraceException(e));
		}finally {
			try{                     
				if(pstmt!= null)
					pstmt.close();			
			}catch (Exception e) {
				log.debug(CommonUtil.getStackTraceException(e));
		    }
			DataBaseConnection.close(connection);
			log.debug("OBJECTSVERSIONS connection has been closed");
		}
	}
	
	
	
	/**Method that selects the oldest version of a specific document version
	 * 
	 * @param identify Identifier that will help to search
	 * @return The oldest version of a specific identifier
	 */
	public static String selectFirstVersion(String identify) {		
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName()+
				" --> identify="+identify);
		
		Connection connection = DataBaseConnection.connect();		
		log.debug("Connected to database, table OBJECTSVERSIONS");
		
		ResultSet result = null;
		
		// Mirror of the latest-version query with ascending order, so LIMIT 1 keeps the oldest
		// version.
		String sql = "SELECT VERSION FROM OBJECTSVERSIONS WHERE IDENTIFY =? "
				+ " ORDER BY LENGTH(VERSION) ASC, VERSION ASC LIMIT 1";

			
		PreparedStatement pstmt = null;		
		
		try {   		
			pstmt = connection.prepareStatement(sql);			
			pstmt.setString(1, identify);
			result = pstmt.executeQuery();
			// As in selectVersionFromObjectsVersion, "0" covers both no row and a failed query.
			if (!result.next()){
				return "0";
			}else{
				return result.getString("VERSION");
			}
			
			
		} catch (Exception e1) {
			log.error("Can't select version");
			log.debug(CommonUtil.getStackTraceException(e1));
		}finally {
			try{                     
				if(pstmt!= null)
					pstmt.close();
				if(result != null) 
					result.close();
			}catch (Exception e) {
				try {
					if(result != null) {
						result.close();
					}
				} catch (Exception e1) {
					log.debug(CommonUtil.getStackTraceException(e1));
				}
		    }
			DataBaseConnection.close(connection);
			log.debug("OBJECTSVERSIONS connection has been closed");
			
		}
	    return "0";		   
	}
}
