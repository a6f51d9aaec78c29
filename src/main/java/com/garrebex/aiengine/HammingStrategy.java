package com.garrebex.aiengine;

import com.quadevio.dao.DAOWeightsObject;
import com.quadevio.goldenmaster.GoldenMaster;
import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class used in Hamming Strategy for machine learning.
 */
public class HammingStrategy implements IEngineAI {

	private String identify;
	
	public HammingStrategy() {
	}

	/**
	 * Constructor for HammingStrategy
	 * @param identify Identifier of the element in GoldenMaster
	 */
	public HammingStrategy(String identify) {
		this.identify = identify;
	}

	private static final Logger log = LogCommon.getLogger(HammingStrategy.class.getName());

	/**
	 * Training state is static, so all instances share it. The last train call sets the weights
	 * and rows that doWork uses.
	 */
	static double weights[];
	
	static int avValues[][];
	
	static double umbralError = 0.000001;
	
	static double alpha = 0.2;
	
	static final double INITIAL_BIAS = -20;
	
	/**
	 * Bias of the element last trained or scored. It grows with every correction, and is read and
	 * stored with the weights of each element, starting from INITIAL_BIAS.
	 */
	static double bias = INITIAL_BIAS;
	
	// Weights of the element read through DAOWeightsObject.
	private List<Double> inputWeights;
	
	/**
	 * Initialises the weights of the identified element, or updates them when training mode is on.
	 *
	 * @param pathToDataTrainingFile Path to training files 
	 * @param pathToOutputModelFile Path to weights
	 */
	@Override
	public void train(String pathToDataTrainingFile, String pathToOutputModelFile) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> " + "pathToDataTrainingFile=" + pathToDataTrainingFile + ", "
				+ "pathToOutputModelFile=" + pathToOutputModelFile);
		GoldenMaster gm = new GoldenMaster(identify);
		// Weights that do not exist yet are only initialised here; training starts on the next
		// call.
		if (!gm.existWeightsObject(identify)) {
			log.info("Weights are not iniciated, copying default weights");
			String tagName = gm.getLastAttributeVersion(identify, PropertiesManager.TAG);
			gm.initWeights(tagName, identify);
			log.info("Weights have been iniciated");
		} else {
			log.info("Weights are already initiated");
			if (PropertiesManager.training.equalsIgnoreCase(PropertiesManager.ON)) {
				log.info("Training mode ON");
				avValues = TrainingUtils.getValuesAVFormat(identify);
				List<Double> listWeights = DAOWeightsObject.selectAllWeightsFromWeightsObject(identify);
				// The first stored weight is skipped: with 57 stored values, 56 are used.
				weights = new double[listWeights.size() - 1];
				for (int i = 0; i < weights.length; i++) {
					weights[i] = listWeights.get(i + 1);
				}
				bias = DAOWeightsObject.selectBiasFromWeightsBias(identify, INITIAL_BIAS);
				updateWeights();
				log.info("Weights have been updated");
				DAOWeightsObject.updateWeightsObject(weights, identify);
				DAOWeightsObject.updateBiasInWeightsBias(bias, identify);
			}
		}
	}

	/**
	 * Computes the current score of the identified element for the given input.
	 *
	 * @param pathToModelFile Path to the model file
	 * @param singleInput Input values in index:value format, separated by commas
	 * @return Score of the identified element for singleInput, or 0 on error
	 */
	@Override
	public float getScoring(String pathToModelFile, String singleInput) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> " + "pathToModelFile=" + pathToModelFile
				+ ", " + "singleInput=" + singleInput);
		try {
			// Strips the index prefixes, e.g. "1:0,2:1,3:1" becomes "0,1,1".
			int j = 1;
			while (j <= 56) {
				singleInput = singleInput.replace("," + j + ":", ",");
				j++;
			}
			singleInput = singleInput.replace("1:", "");
			String[] cad = singleInput.split(",");
			int values[] = new int[cad.length];
			for (int i = 0; i < cad.length; i++) {
				values[i] = Integer.parseInt(cad[i]);
			}
			inputWeights = DAOWeightsObject.selectAllWeightsFromWeightsObject(identify);
			double weightsToCompare[] = new double[inputWeights.size()-1];
			for (int i = 0; i < weightsToCompare.length ; i++) {
				weightsToCompare[i] = inputWeights.get(i+1);
			}
			bias = DAOWeightsObject.selectBiasFromWeightsBias(identify, INITIAL_BIAS);
			return (float) feedForward(values, weightsToCompare);
		} catch (Exception e) {
			// Any failure, such as a non-numeric value, scores 0.
			return 0;
		}
	}
	
	public static void updateWeights() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		// Runs 99 passes over all rows, since epoch starts at 1.
		for (int epoch = 1; epoch < 100; epoch++) {
			doWork();
		}
		printVector(weights);
	}
	
	public static void doWork() {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		for (int i = 0; i < avValues.length; i++) {
			double s = feedForward(avValues[i], weights);
			// The target is always 1, so e is positive. The weights move up for every row scored
			// below 1 - 0.000001.
			double e = 1 - s;
			if (e > umbralError) {
				weights = adjustWeights(weights, avValues[i], e, alpha);
				bias = bias + e;
			}
			log.debug("Exit " + (i + 1) + ": " + s);
		}
	}
	
	public static double feedForward(int[] av, double[] w) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		double result = 0;
		for (int i = 0; i < av.length; i++) {
			result = result + (av[i] * w[i]);
		}
		result = result + bias;
		return activation(result);
	}
	
	public static double activation(double v) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		// Sigmoid: v = 0 gives 0.5, and the result lies between 0 and 1.
		return 1 / (1 + Math.exp(-v));
	}

	public static double[] adjustWeights(double[] w, int[] m, double error, double alpha) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		double[] weights = new double[w.length];
		for (int i = 0; i < w.length; i++) {
			// Inputs of 0 leave their weight unchanged. For w 0.5, alpha 0.2, error 0.5 and input
			// 1, the new weight is 0.6.
			weights[i] = w[i] + alpha * error * m[i];
		}
		return weights;
	}

	public static void printVector(double[] v) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		String value = "";
		for (int i = 0; i < v.length; i++) {
			value += v[i] + ", ";
		}
		log.debug(value);
	}
}
