/*
 * Checked exception whose parent logs its message when it is constructed.
 */
package com.quadevio.exception;

public class NotModelException extends SelfHealingException{
	private static final long serialVersionUID = 1L;

	public NotModelException(String msg){
		super(msg);
	}
}
