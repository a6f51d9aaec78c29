package com.quadevio.selfhealing;

/**
 * Class to show the SelfHealing tool version printed in console when the tool is running 
 *
 */
public class Main {
	
	/**
	 * Prints only the version banner; arguments are ignored.
	 */
	public static void main(String[] args) throws InterruptedException {

		System.out.println( "SelfHealing version 1.0" );

	}

}
