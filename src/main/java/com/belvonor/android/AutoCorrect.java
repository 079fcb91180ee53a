/*
 * Turns a touch point into ranked probabilities for nearby key codes. getPoints samples a grid
 * inside a circle of mRadius mm around the touch, spaced 1/mResolution mm, asks the Client for the
 * key at each sample, and weights it by a normal density of its distance, scaled so the centre
 * weighs 1. getKeyOptions sums those weights per code, sorts them in descending order, filters by
 * the Client's auto-correctable rule and normalizes them to sum to 1. Settings live in a lazily
 * created shared instance that AutoCorrectSettings fills from preferences.
 */
package com.belvonor.android;

import android.content.Context;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AutoCorrect {
	public final static float DEFAULT_RADIUS = 6.5f;		// mm
	public final static float DEFAULT_RESOLUTION = 2.5f;	// samples/mm
	public final static float DEFAULT_WEIGHT = .3f;			// responsiveness from snappy to smooth
	
	/**
	 * A Client returns this for positions off every key; getPoints drops such samples.
	 */
	public final static int NO_KEY_CODE = Integer.MAX_VALUE;		// returned when there is no key at a point
	
	// for sample weighting
	private final static double MAX_SD = 1;
	/**
	 * The standard deviation is the radius times (weight × 0.8 + MIN_SD), giving 0.2 to 1.0 of the
	 * radius for weights 0 to 1.
	 */
	private final static double MIN_SD = .2;
	
	/**
	 * Created on the first getInstance call and shared afterwards.
	 */
	private static AutoCorrect sInstance;
	
	
	
	private float mRadius;				// mm
	private float mResolution;			// samples/mm
	private float mWeight;				// snappy -> smooth: 0-1
	
	public static AutoCorrect getInstance() {
		if (sInstance == null)
			sInstance = new AutoCorrect();
		
		return sInstance;
	}

	/**
	 * Joins the options with commas, e.g. "[a80,s20]".
	 */
	public static String formatOptions(List<KeyOption> options) {
		StringBuilder out = new StringBuilder("[");
		for (int i = 0; i < options.size(); i++) {
			KeyOption option = options.get(i);
			if (i > 0)
				out.append(",");
			out.append(option.toString());
		}
		return out.append("]").toString();
	}
	
	public AutoCorrect() {
		setRadius(DEFAULT_RADIUS);
		setResolution(DEFAULT_RESOLUTION);
		setWeight(DEFAULT_WEIGHT);
	}
	
	public void setRadius(float r) {
		// Positive radius and resolution keep the sample spacing and grid size in getPoints
		// finite.
		if (r <= 0) throw new IllegalArgumentException("Radius must be positive");
		mRadius = r;
	}
	
	public void setResolution(float r) {
		if (r <= 0) throw new IllegalArgumentException("Resolution must be positive");
		mResolution = r;
	}

	public void setWeight(float w) {
		if (w < 0 || w > 1) throw new IllegalArgumentException("Weight must be between 0 and 1");
		mWeight = w;
	}

	public float getRadius() {
		return mRadius;
	}
	
	public float getResolution() {
		return mResolution;
	}

	public float getWeight() {
		return mWeight;
	}
	
	public List<KeyOption> getKeyOptions(Client client, float x, float y) {
		return getKeyOptions(client, getPoints(client, x, y));
	}
	
	/**
	 * Accumulates sample weights per key code, sorts them in descending order, filters them, then
	 * normalizes them to probabilities.
	 */
	public List<KeyOption> getKeyOptions(Client client, List<Point> points) {
		// build up the relevant codes
		Map<Integer, KeyOption> optionsMap = new HashMap<>();
		for (Point point : points) {
			KeyOption option = optionsMap.get(point.code);
			if (option == null) {
				option = new KeyOption(point.code, 0);
				optionsMap.put(point.code, option);
			}
			option.prob += point.weight;
		}
		
		// sort out the most likely options
		List<KeyOption> options = new ArrayList<KeyOption>(optionsMap.values());
		// Empty when no sample landed on a key; returning here avoids get(0) on an empty list.
		if (options.isEmpty()) return options;
		
		Collections.sort(options, new Comparator<KeyOption>() {
			@Override
			public int compare(KeyOption lhs, KeyOption rhs) {
				// signum turns the double difference into -1, 0 or 1, giving descending
				// probability.
				return (int) Math.signum(rhs.prob - lhs.prob);
			}
		});
		
		// The top code decides: if it may be corrected, all non-correctable codes are dropped;
		// otherwise only the top code remains, so a key that cannot be corrected is returned
		// alone.
		if (client.isAutoCorrectable(options.get(0).code)) {
			// remove non-autocorrectable codes
			for (Iterator<KeyOption> i = options.iterator(); i.hasNext();)
				if (!client.isAutoCorrectable(i.next().code))
					i.remove();
		} else {
			// keep only the most likely option
			options.subList(1, options.size()).clear();
		}
			
		// Normalization: weights 1.0 for 'a' and 0.5 for 's' become about 0.67 and 0.33.
		float sum = 0;
		for (KeyOption option : options)
			sum += option.prob;
			
		for (KeyOption option : options)
			option.prob /= sum;
		
		return options;
	}

	public List<Point> getPoints(Client client, float fx, float fy) {
		List<Point> points = new ArrayList<>();

		// determine sizes in pixels
		float px = mmToPx(client.getContext(), mRadius);
		
		// Example: resolution 2.5 gives 0.4 mm spacing; with a 6.5 mm radius samples is (int)
		// 16.25 = 16, so the grid runs from -16 to 16, which is 33 by 33 positions.
		float sampleSpacing = 1 / mResolution;
		float sample = mmToPx(client.getContext(), sampleSpacing);
		
		// figure out the number of samples in each dimension to use
		int samples = (int) (px / sample);

		// create the error distribution, wider for higher weights
		double sd = px * (mWeight * .8 + MIN_SD);
		// Mean 0 because the density is taken of the distance from the touch.
		NormalDistribution nd = new NormalDistribution(0, sd);
		
		// the density at the origin is the maximum, used for scaling
		double maxDensity = nd.density(0);

		for (int i = -samples; i <= samples; i++) {
			float dy = i * sample;
			float y = fy + dy;

			for (int j = -samples; j <= samples; j++) {
				float dx = j * sample;
				float x = fx + dx;

				float d = (float) Math.sqrt(dx * dx + dy * dy);
				// Trims the square grid to a circle of the radius.
				if (d > px)
					continue;

				// skip points that are not on any key
				int code = client.getKeyCode(x, y);
				if (code == NO_KEY_CODE) continue;

				// scale so that a point at the origin weighs 1
				double weight = nd.density(d) / maxDensity;
				
				// The weight equals exp(-d²/(2·sd²)); a sample one standard deviation away weighs
				// about 0.61.
				points.add(new Point(x, y, code, weight));
			}
		}
		
		return points;
	}

	private float mmToPx(Context context, float mm) {
		// Uses the display metrics, so the mm settings give the same physical size on every
		// screen.
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_MM,
				mm,
				context.getResources().getDisplayMetrics());
	}

	
	
	/**
	 * Implemented by the keyboard: supplies the Context for display metrics, maps pixel positions
	 * to key codes, and says which codes may be replaced.
	 */
	public interface Client {
		public Context getContext();
		public int getKeyCode(float x, float y);
		public boolean isAutoCorrectable(int keyCode);
	}
	
	public static class Point {
		public float x, y;
		public int code;
		public double weight;
		
		public Point(float x, float y, int code, double weight) {
			this.x = x;
			this.y = y;
			this.code = code;
			this.weight = weight;
		}
	}
	

	
	/**
	 * prob holds a raw weight sum while getKeyOptions accumulates and a fraction after it
	 * normalizes.
	 */
	public static class KeyOption {
		public int code;
		public double prob;

		public KeyOption(int code, double prob) {
			this.code = code;
			this.prob = prob;
		}
		
		public KeyOption(int code) {
			this(code, 1);
		}
		
		@Override
		public String toString() {
			StringBuilder out = new StringBuilder();
			// Codes above space print as the character, others as "(code)", followed by a rounded
			// percent, e.g. 97 at 0.8 gives "a80" and 10 at 1 gives "(10)100".
			if (code > ' ')
				out.append(Character.toChars(code));
			else
				out.append("(" + code + ")");

			// use percentages for readability
			out.append(Math.round(prob * 100));
			
			return out.toString();
		}
	}
	
	/**
	 * A certain key press: one option with probability 1.
	 */
	public static List<KeyOption> generateKeyPress(int code) {
		List<KeyOption> list = new ArrayList<>();
		list.add(new KeyOption(code));
		return list;
	}
	
	/**
	 * One certain press per character, using the char value as the code.
	 */
	public static List<List<KeyOption>> generateKeyPresses(CharSequence sequence) {
		List<List<KeyOption>> list = new ArrayList<>();
		
		for (int i = 0; i < sequence.length(); i++)
			list.add(generateKeyPress(sequence.charAt(i)));

		return list;
	}
	
	
	
	private static class NormalDistribution {
		private final double mean;
		private final double standardDeviation;
		private final double logStandardDeviationPlusHalfLog2Pi;
		
		public NormalDistribution(double mean, double standardDeviation) {
			this.mean = mean;
			this.standardDeviation = standardDeviation;
			// Computed once so each logDensity call needs only the standardized square.
			logStandardDeviationPlusHalfLog2Pi = Math.log(standardDeviation)
				+ .5 * Math.log(2 * Math.PI);
		}
		
		public double density(double x) {
			return Math.exp(logDensity(x));
		}
		
		public double logDensity(double x) {
			final double x0 = (x - mean) / standardDeviation;
			return -.5 * x0 * x0 - logStandardDeviationPlusHalfLog2Pi;
		}
	}
}
