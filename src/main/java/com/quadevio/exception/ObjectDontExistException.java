/*
 * Checked exception whose parent logs its message when it is constructed.
 */
package com.quadevio.exception;

public class ObjectDontExistException extends SelfHealingException{
	private static final long serialVersionUID = 1L;

	public ObjectDontExistException(String msg){
		super(msg);
	}
}
