package com.garrebex.aiengine;

import com.quadevio.attributes.CommonUtil;
import com.quadevio.goldenmaster.GoldenMaster;
import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import ml.dmlc.xgboost4j.java.Booster;
import ml.dmlc.xgboost4j.java.DMatrix;
import ml.dmlc.xgboost4j.java.XGBoost;

import org.apache.log4j.Logger;

/**
 * Scores inputs with XGBoost models: trains one per identify and stores it in the GoldenMaster,
 * then predicts from a saved model file.
 */
public class XGBoostStrategy implements IEngineAI {
	
	private String identify;
	
	public XGBoostStrategy(String identify) {
		this.identify = identify;
	}
	
	private final static Logger log = LogCommon.getLogger(XGBoostStrategy.class.getName());

	// Method used to train the values already parsed from a GoldenMaster, using the identify to find them,
	// then saves the trained model in the GoldenMaster
	@Override
	public void train(String pathToDataTrainingFile, String pathToOutputModelFile) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> pathToDataTrainingFile="
				+ pathToDataTrainingFile + ", pathToOutputModelFile=" + pathToOutputModelFile);
		GoldenMaster gm = new GoldenMaster(identify);
		// Trains when no model is stored for identify, or when one exists and the training
		// property is "ON" (case-insensitive); otherwise only logs.
		if (!gm.existDataModel(identify) || (gm.existDataModel(identify) && PropertiesManager.training.equalsIgnoreCase(PropertiesManager.ON))) {
			if (!gm.existDataModel(identify)) {
				log.info("DataModel doesn't exist in GoldenMaster, creating new DataModel");
			}
			log.info("Training DataModel");
			try {
				// Get the values in AVFormat for the identify, then save them in the file

				int[][] mutations = TrainingUtils.getValuesAVFormat(identify);
				// The training file must be written before the DMatrix below reads it from the
				// same path.
				createMutatorsFile(mutations, pathToDataTrainingFile);

				// Create the DMatrix with the selected file, a text file in libsvm format

				DMatrix trainMat = new DMatrix(pathToDataTrainingFile + "?format=libsvm");

				// Create a map with the training parameters

				Map<String,Object> params = new HashMap<String,Object>(){{

					put("eta", 0.3);
					put("max_depth", 2);
					put("objective", "binary:logistic");
					put("eval_metric", "logloss");
					put("booster", "gblinear");
					put("silent", 0);            
					put("gamma", 0);

				}};

				log.debug("Parameters: ");
				log.debug("eta => " + 0.3);
				log.debug("max_depth => " + 2);
				log.debug("objective => " + "binary:logistic");
				log.debug("eval_metric => " + "logloss");
				log.debug("booster => " + "gblinear");
				log.debug("silent => " + 0);            
				log.debug("gamma => " + 0);

				// Set the watches

				HashMap<String,DMatrix> watches = new HashMap<>();
				watches.put("train", trainMat);

				int nround = 20;

				// Runs 20 rounds with the built-in objective and evaluation (the two nulls); the
				// "train" watch reports logloss for the training matrix.
				Booster booster = XGBoost.train(trainMat, params, nround, watches, null, null);

				// Save the model in a binary/dat file
				booster.saveModel(pathToOutputModelFile);

				// Save the dataModel in GoldenMaster
				gm.saveModel(identify, pathToOutputModelFile);

				// Reached only after the model file has been written, since the GoldenMaster
				// stores the model from that path.
				log.info("DataModel has been trained and saved in GoldenMaster");

			} catch (Exception e) {
				// Any failure is logged and not rethrown, so train returns normally whether or not
				// a model was saved.
				log.error("Impossible to train DataModel");
				log.debug(CommonUtil.getStackTraceException(e));
			}
		} else {
			log.info("Training mode OFF");
		}
	}

	// Get the scoring of the information inside singleInput by using the model at the given path
	@Override
	public float getScoring(String pathToModelFile, String singleInput) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> pathToModelFile=" + pathToModelFile + ", singleInput=" + singleInput);
		try {
			// Expects comma-separated "index:value" pairs with no leading label, e.g.
			// "1:3,2:0,3:5". A pair without ':' or with a non-number throws and yields 0.
			String[] data = singleInput.split(",");
			int totalValues = data.length;
			int[] labels = new int[totalValues];
			float[] values = new float[totalValues];
			for (int i = 0; i < totalValues; i++) {
				// We get number and get the score from the record
				// Use as SVM format the sparce data
				String[] conjunto = data[i].split(":");
				labels[i] = Integer.parseInt(conjunto[0]);
				values[i] = Float.parseFloat(conjunto[1]);
			}

			// Start predicting
			long[] ls = new long[2];
			// CSR row offsets for the single row: it holds all totalValues values. The parsed
			// indices are the column indices; they run from 1 to totalValues, as in the training
			// file, so the matrix has totalValues + 1 columns.
			ls[1] = totalValues;

			DMatrix testMat = new DMatrix(ls, labels, values, DMatrix.SparseType.CSR, totalValues + 1);

			//load model
			Booster booster = XGBoost.loadModel(pathToModelFile);

			// Predict
			float[][] predicts = booster.predict(testMat);

			for(int i = 0; i < predicts.length; i++) {
				for(int j = 0; j < predicts[i].length; j++) {
					log.debug(predicts[i][j]);
				}
			}

			// Only one row is predicted, so this is its binary:logistic probability. A failure
			// returns 0, which cannot be told apart from a low score.
			return predicts[0][0];

		} catch (Exception e) {
			return 0;
		}

	}

	// Classify the records of a data file by using the model at the given path
	public float[][] doClassificationFromFile(String pathToModelFile, String pathToDataInputFile) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> pathToModelFile=" + pathToModelFile + ", pathToDataInputFile=" + pathToDataInputFile);
		// Stays null if loading the data or model, or predicting, fails.
		float[][] predicts = null;
		try {
			// Use as SVM format the sparce data
			
			DMatrix testMat = new DMatrix(pathToDataInputFile + "?format=libsvm");

			// Start predicting
			//load model
			Booster booster = XGBoost.loadModel(pathToModelFile);

			// Predict

			predicts = booster.predict(testMat);

			for(int i = 0; i < predicts.length; i++) {
				for(int j = 0; j < predicts[i].length; j++) {
					log.debug(predicts[i][j]);
				}
			}

		} catch (Exception e) {
			log.error("Impossible to classify " + pathToDataInputFile);
			log.debug(CommonUtil.getStackTraceException(e));
		}
		
		return predicts;
	}

	// Create the file of mutations
	public void createMutatorsFile(int[][] mutations, String pathToMutations) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> int[][], pathToMutations=" + pathToMutations);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mutations.length; i++) {
			sb.append("1 ");
			for (int j = 0; j < mutations[i].length; j++) {
				sb.append((j + 1) + ":" + mutations[i][j] + ",");
			}
			// Drops the trailing comma. For an empty row it drops the space after the label
			// instead, giving "1".
			sb = sb.delete(sb.length() - 1, sb.length());
			sb.append("\n");
			sb.append("0 ");
			for (int j = 0; j < mutations[i].length; j++) {
				sb.append((j + 1) + ":0,");
			}
			sb = sb.delete(sb.length() - 1, sb.length());
			sb.append("\n");
		}
		sendToFile(pathToMutations, sb);
	}

	public void sendToFile(String path, StringBuilder sb) {
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> path=" + path + ", StringBuilder");
		try {
			// FileWriter replaces any existing file. An IOException stops the training that
			// would read this file.
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(path)));
			pw.append(sb);
			pw.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
