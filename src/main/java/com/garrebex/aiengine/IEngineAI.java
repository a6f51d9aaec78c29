package com.garrebex.aiengine;

/**
 * Iterface whose implementation is required for every machine learning algorithm.
 * 
 *
 */
public interface IEngineAI {

	public void train(String pathToDataTrainingFile, String pathToOutputModelFile);

	/**
	 * HammingStrategy returns 0 from getScoring when scoring fails.
	 */
	public float getScoring(String pathToModelFile, String singleInput);
}
