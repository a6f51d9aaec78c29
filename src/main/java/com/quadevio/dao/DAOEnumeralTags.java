/*
 * Looks up a tag's comma-separated SIMILARTAGS value in ENUMERALTAGS and returns the tag followed
 * by each entry of that value. The single static method opens its own connection, runs one
 * prepared query, and releases the result set, statement and connection in its finally block, so
 * nothing is kept between calls.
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

/**
 * Class that manages every request to the ENUMERALTAGS table
 *
 */
public class DAOEnumeralTags {
	private static final Logger log = LogCommon.getLogger(DAOEnumeralTags.class.getName());
	
	
	/**Method that tries to find similar tags of a given string
	 * 
	 * @param element Tag 
	 * @return List with similar tags 
	 */
	public static List<String> getSimilarTags (String element) { 
		
		// Frame 0 of a fresh Throwable's stack trace is this method, so the debug line carries its
		// name.
		log.debug(new Throwable().getStackTrace()[0].getMethodName()+
				" --> element="+element);
		
		List<String> allTags = null;
		String similarTags;		
		String[] tags;	
		
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table ENUMERALTAGS");
		
		String sql = "SELECT SIMILARTAGS FROM ENUMERALTAGS WHERE ELEMENT =?";
		log.debug(sql);
		
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		
		// The list starts with the element itself, so a lookup that fails with SQLException, such
		// as when no row matches, still returns a one-item list holding the given tag.
		allTags = new ArrayList<>();	
		allTags.add(element);	
		
		try {			
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, element);			
			rs = pstmt.executeQuery();			
			rs.next();
			similarTags = rs.getString(1);			
			// For element "x", the value "a,b" yields ["x","a","b"]; an empty value splits into
			// [""], which the isEmpty check skips, leaving ["x"].
			tags = similarTags.split(",");			
			if (!tags[0].isEmpty()){				
				for(int i = 0; i < tags.length; i++) {			     
					allTags.add(tags[i]);  
				 }
			}			
			log.debug("Similar tag was selected");
	    } catch (SQLException ex){
	    	log.error("Can't select similar tag");
	    	log.debug(CommonUtil.getStackTraceException(ex));
		}finally {
			// If closing the result set throws, the statement close is tried once more; the
			// connection is closed either way.
			try{                     
				if(rs!= null) {
					rs.close();
				}
				if(pstmt!= null) {
					pstmt.close();
				}		
			}catch (Exception e) {
		        try {
					pstmt.close();
				} catch (Exception e1) {
					log.debug(CommonUtil.getStackTraceException(e1));
				}
		    }		
			DataBaseConnection.close(connection);
			log.debug("ENUMERALTAGS connection has been closed");
	 }		 
	 return allTags;     
	} 

}
