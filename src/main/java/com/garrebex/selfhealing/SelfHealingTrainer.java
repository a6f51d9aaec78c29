package com.garrebex.selfhealing;

import com.garrebex.aiengine.IEngineAI;

public class SelfHealingTrainer {

	private IEngineAI engine;
	
	public SelfHealingTrainer(IEngineAI engine) {
		this.engine = engine;
	}
	
	/**
	 * Calls engine trainer
	 * @param pathToDataTrainingFile Path of the data training file
	 * @param pathToOutputModelFile Path of the output model file
	 */
	public void engineTraining(String pathToDataTrainingFile, String pathToOutputModelFile) {
		// Passes both paths through unchanged, training data first.
		engine.train(pathToDataTrainingFile, pathToOutputModelFile);
	}
	
	/**
	 * Calls engine trainer with default paths
	 */
	public void engineTraining() {
		String pathToDataTrainingFile = "";
		String pathToOutputModelFile = "";
		// Both paths are empty strings here.
		engineTraining(pathToDataTrainingFile, pathToOutputModelFile);
	}
}
