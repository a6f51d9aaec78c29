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

import org.apache.log4j.Logger;

/**
 * Class that manages every request to the OBJECTMODELS table
 *
 */
public class DAOObjectModels {
	private static final Logger log = LogCommon.getLogger(DAOObjectModels.class.getName());

	
	/**Method that inserts a file in the OBJECTMODELS table
	 * 
	 * @param identify Identifier of the document to be saved
	 * @param filename Path of the document to be saved. 
	 */
	public static void insertToObjectModels(String identify, String filename) {	
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName()+
				" --> identify="+identify+
				", filename"+filename);
		
		Connection connection = DataBaseConnection.connect();
		log.debug("Connected to database, table OBJECTMODELS");
		
		String sql = "INSERT INTO OBJECTMODELS VALUES (?,?)";		
		PreparedStatement pstmt = null;

		try {
			pstmt = connection.prepareStatement(sql);

			pstmt.setString(1, identify);
			// The row is created with an empty MODEL column; the file content goes into MODEL
			// through the separate insertBlob call that follows.
			pstmt.setNull(2, Types.BLOB);
				
			pstmt.executeUpdate();
			
			DAOCommon.insertBlob(PropertiesManager.OBJECTMODELS, identify, PropertiesManager.MODEL, filename, "");
			log.debug("Stored file in the BLOB column from OBJECTMODELS");
		} catch (Exception e) {
			try {
				// Reached when either the row insert or the first blob store fails; the blob store
				// is tried once more, and only a second failure is logged as an error.
				DAOCommon.insertBlob(PropertiesManager.OBJECTMODELS, identify, PropertiesManager.MODEL, filename, "");
				log.debug("Stored file in the BLOB column from OBJECTMODELS");
			} catch (Exception e1) {	
				log.error("Can't insert file in OBJECTMODELS table");
				log.debug(CommonUtil.getStackTraceException(e));
			}
						
		}finally {
			try{                     
				if(pstmt!= null)
					pstmt.close();			
			}catch (Exception e) {
				log.debug(CommonUtil.getStackTraceException(e));
		    }
			DataBaseConnection.close(connection);
			log.debug("OBJECTMODELS connection has been closed");
		}
		
	}
	
	
	/**Method that search a file in the OBJECTMODELS table and saves it in the GMFiles directory
	 * 
	 * @param identify Identifier of the document to be searched
	 * @return File saved in the GMFiles directory. 
	 */
	public static File selectFromObjectModels(String identify) {
		
		log.debug(new Throwable().getStackTrace()[0].getMethodName()+
				" --> identify="+identify);
		
		Connection connection = DataBaseConnection.connect();		
		log.debug("Connected to database, table OBJECTMODELS");
		
		String selectSQL = "SELECT MODEL FROM OBJECTMODELS WHERE IDENTIFY =?";
		ResultSet rs = null;
		FileOutputStream fos = null;
		PreparedStatement pstmt = null; 
		String mod = "" ;		
		
		// The identifier becomes part of a file name. Example: "a/b:c\\d" becomes "a_b_c_d", which
		// gives the file "a_b_c_ddataModel.txt".
		mod = identify.replace("/","_");
		mod = mod.replace(":","_");
		mod = mod.replace("\\","_");
			
	    File directory = new File(PropertiesManager.rootPath+"/"+PropertiesManager.GMFiles);
	    File filename = null;
	    

		try {   		
	  		 // mkdir creates only the last level, so rootPath must already exist.
	  		 if(!directory.exists()) {
		  		directory.mkdir();
		  	}
			 
			filename = new File(PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles +  "/" + mod + PropertiesManager.dataModel );
			
			pstmt = connection.prepareStatement(selectSQL);
		    pstmt.setString(1, identify);	    
		    rs = pstmt.executeQuery();
		    rs.next();

		    fos = new FileOutputStream(filename);
		    InputStream input = rs.getBinaryStream("MODEL");
		    // Copies one byte per read; read returns -1 at the end of the stream, which ends the
		    // loop.
		    byte[] buffer = new byte[1];
		    while(input.read(buffer) > 0){
		      fos.write(buffer);
		    }
		} catch (SQLException | IOException ee) {
			log.error("Can't export datamodel");
			log.debug(CommonUtil.getStackTraceException(ee));			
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
			log.debug("OBJECTMODELS connection has been closed");
		}		
		// The path is returned even when the export failed, so a non-null result does not prove
		// the file holds the model.
		return filename;		   
	}
}
