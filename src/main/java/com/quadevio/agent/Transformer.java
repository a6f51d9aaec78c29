/*
 * Rewrites Selenium's By class at load time so that its eight locator factories return
 * com.quadevio.selfhealing.BySelfHealing objects built from the locator string and a strategy
 * label. Every other class passes through with its bytes untouched. By is read from the Javassist
 * default pool's class path rather than from classfileBuffer.
 */
package com.quadevio.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public class Transformer implements ClassFileTransformer {

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

		byte[] byteCode = classfileBuffer;
		
		// MODIFY "By" WEBDRIVER CLASS
		if (className.equals("org/openqa/selenium/By")) {
			try {
				
				String methodName = "";
				String newTarget = "";
				
				ClassPool cp = ClassPool.getDefault();
				CtClass cc = cp.get("org.openqa.selenium.By");
				CtMethod m1, m2, m3, m4, m5, m6, m7, m8;
				
				// METHOD: id
				methodName = "id";
				// getDeclaredMethod throws NotFoundException if no method has this name, which
				// skips every later rewrite.
				m1 = cc.getDeclaredMethod(methodName);
				newTarget = "ID";
				// $1 is Javassist's token for the first parameter, so By.id("q") becomes new
				// BySelfHealing("q", "ID").
				m1.setBody("{return new com.quadevio.selfhealing.BySelfHealing($1, \"" + newTarget + "\");}");
				
				
				// METHOD: name
				methodName = "name";
				m2 = cc.getDeclaredMethod(methodName);
				newTarget = "NAME";
				m2.setBody("{return new com.quadevio.selfhealing.BySelfHealing($1, \"" + newTarget + "\");}"); 
				
				
				// METHOD: className
				methodName = "className";
				m3 = cc.getDeclaredMethod(methodName);
				newTarget = "CLASSNAME";
				m3.setBody("{return new com.quadevio.selfhealing.BySelfHealing($1, \"" + newTarget + "\");}"); 
				
				
				// METHOD: xpath
				methodName = "xpath";
				m4 = cc.getDeclaredMethod(methodName);
				newTarget = "XPATH";
				m4.setBody("{return new com.quadevio.selfhealing.BySelfHealing($1, \"" + newTarget + "\");}"); 
				
				
				// METHOD: tagName
				methodName = "tagName";
				m5 = cc.getDeclaredMethod(methodName);
				newTarget = "TAGNAME";
				m5.setBody("{return new com.quadevio.selfhealing.BySelfHealing($1, \"" + newTarget + "\");}"); 
				
				
				// METHOD: linkText
				methodName = "linkText";
				m6 = cc.getDeclaredMethod(methodName);
				newTarget = "LINKTEXT";
				m6.setBody("{return new com.quadevio.selfhealing.BySelfHealing($1, \"" + newTarget + "\");}"); 
				
				
				// METHOD: partialLinkText
				methodName = "partialLinkText";
				m7 = cc.getDeclaredMethod(methodName);
				newTarget = "PARTIALLINKTEXT";
				m7.setBody("{return new com.quadevio.selfhealing.BySelfHealing($1, \"" + newTarget + "\");}"); 
				
				
				// METHOD: cssSelector
				methodName = "cssSelector";
				m8 = cc.getDeclaredMethod(methodName);
				newTarget = "CSSSELECTOR";
				m8.setBody("{return new com.quadevio.selfhealing.BySelfHealing($1, \"" + newTarget + "\");}"); 
				
				// toBytecode freezes the CtClass, and detach drops it from the pool so a later get
				// reads By again.
				byteCode = cc.toBytecode();
				cc.detach();
				
			} catch (Exception ex) {
				// Here byteCode still holds classfileBuffer, so By loads unchanged.
				ex.printStackTrace();
			}
		}
		
		return byteCode;

	}

}
