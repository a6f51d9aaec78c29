/*
 * Registers a class transformer before the application's main method runs.
 */
package com.quadevio.agent;

import java.lang.instrument.Instrumentation;

public class Agent {
	
	public static void premain(String agentArgs, Instrumentation instrumentation) {
		instrumentation.addTransformer(new Transformer()); 
	}

}
