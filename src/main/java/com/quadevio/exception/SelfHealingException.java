/*
 * Checked base exception that logs its message at error level as soon as it is constructed, so
 * each instance is logged even if it is never thrown.
 */
package com.quadevio.exception;

import com.quadevio.log.LogCommon;

import org.apache.log4j.Logger;

public class SelfHealingException extends Exception {
	private static final long serialVersionUID = 1L;
	private static final Logger log =  LogCommon.getLogger(SelfHealingException.class.getName()); 
	
	public SelfHealingException(String msg) {
		super(msg);
		log.error(msg);
	}
}
