/*
 * Checked exception whose message its parent logs at error level on construction.
 */
package com.quadevio.exception;

public class TestNotRunCorrectlyException extends SelfHealingException{

	private static final long serialVersionUID = 7125255361529443588L;
	
	public TestNotRunCorrectlyException(String msg){
		super(msg);
	}
}
