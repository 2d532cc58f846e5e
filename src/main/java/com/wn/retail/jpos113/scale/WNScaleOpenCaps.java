package com.wn.retail.jpos113.scale;

/** 
 * Class for defining open-time capabilites for a WN Scale Device.<p>
 * The builder pattern which is implemented as a static inner class is used to construct the 
 * WNScaleOpenCaps object.<p>
 * 
 */

public final class WNScaleOpenCaps {

	/**
	 * build returns these defaults for any setter never called.
	 */
	private boolean capZeroScale = false;
	private boolean capTareWeight = false;
	private boolean capPriceCalculating = false;
	private boolean capStatusUpdate = false;
	private WNScale.WeightUnit weightUnit = WNScale.WeightUnit.GRAM;
	private int maximumWeight = Integer.MAX_VALUE;
	private int maxDisplayTextChars = 0;
	private boolean capDisplay = false;

	private boolean isSecurityScale = false;

	private WNScaleOpenCaps() {
	}

	/**
	 * Static Builder class for a WNScaleOpenCaps<p>
	 * The builder pattern which is implemented as a static inner class is used to construct the 
	 * WNScaleOpenCaps object.<p>
	 */

	public static final class Builder {

		/**
		 * Setters write into this private instance and build copies it. Built caps do not follow
		 * later setter calls, and the builder can be reused.
		 */
		private final WNScaleOpenCaps tempCaps = new WNScaleOpenCaps();

		/** 
		 * Sets the capability to execute zeroing a scale.<p>
		 * @parameter capZeroScale if set to true the scale supports zeroing.<p>
		 * @return Builder to define further parameters<p> 
		 */
		
		public Builder setCapZeroScale(boolean capZeroScale) {
			tempCaps.capZeroScale = capZeroScale;
			return this;
		}

		/** 
		 * Sets the capability to change the tare weight of a scale.<p>
		 * @parameter capTareWeight if set to true the taring of the scale is possible.<p>
		 * @return Builder to define further parameters<p> 
		 */
		
		public Builder setCapTareWeight(boolean capTareWeight) {
			tempCaps.capTareWeight = capTareWeight;
			return this;
		}

		/** 
		 * Sets the capability to execute price calculation<p>
		 * @parameter capPriceCalculating if set to true the scale is able to calculate prices.<p>
		 * @return Builder to define further parameters<p> 
		 */
				
		public Builder setCapPriceCalculating(boolean capPriceCalculating) {
			tempCaps.capPriceCalculating = capPriceCalculating;
			return this;
		}		

		/** 
		 * Sets the capability to register for updates of the measurement status of a scale.<p>
		 * @parameter capStatusUpdate if set to true it is possible to register for updates of 
		 * the scale states<p>
		 * @return Builder to define further parameters<p> 
		 */
				
		public Builder setCapStatusUpdate(boolean capStatusUpdate) {
			tempCaps.capStatusUpdate = capStatusUpdate;
			return this;
		}

		/** 
		 * Specifies the weight unit the device uses for weights.<p>
		 * As default the GRAM weight unit will be used.<p>
		 * @parameter weightUnit the scales weight unit; null throws IllegalArgumentException<p>
		 * @return Builder to define further parameters<p> 
		 */
				
		public Builder setWeightUnit(WNScale.WeightUnit weightUnit) {
			// Rejecting null means getWeightUnit never returns null.
			if (weightUnit == null) {
				throw new IllegalArgumentException("invalid property initialization weightUnit=null");
			} else {
				tempCaps.weightUnit = weightUnit;
			}
			return this;
		}

		/** 
		 * Specifies the maximum weight which can be read using the scale.<p>
		 * @parameter maximumWeight if &lt; 0 the maximum weight is set to 0 otherwise to the specified value.<p>
		 * @return Builder to define further parameters<p> 
		 */
				
		public Builder setMaximumWeight(int maximumWeight) {

			// Negative values are clamped to 0, not rejected, as in WNScaleEnableCaps.
			if (maximumWeight < 0) { // set to 0 (because we got a negative max
				tempCaps.maximumWeight = 0;
			} else {
				tempCaps.maximumWeight = maximumWeight;
			}
			return this;

		}
		
		/** 
		 * Specifies the number of display text characters. If this parameter &gt; 0 the display 
		 * capability is set as well.<p>
		 * @parameter maxDisplayTextChars if &lt;= 0 it will set the value to 0 otherwise to the specified value<p>
		 * @return Builder to define further parameters<p> 
		 */
				
		public Builder setMaxDisplayTextChars(int maxDisplayTextChars) {

			// This setter and setCapDisplay affect each other, so call order matters. A positive
			// count also turns capDisplay on. Zero or a negative count resets the count to 0 but
			// leaves capDisplay as it was. Example: setCapDisplay(false) then
			// setMaxDisplayTextChars(20) gives display on with 20 characters; the reverse order
			// gives display off with 0.
			if (maxDisplayTextChars <= 0) {
				tempCaps.maxDisplayTextChars = 0;
			} else {
				if (maxDisplayTextChars > 0) {
					tempCaps.capDisplay = true;
				}
				tempCaps.maxDisplayTextChars = maxDisplayTextChars;
			}
			return this;

		}
		
		/** 
		 * Specifies if a device is able to display texts. 
		 * Setting it to false also resets the number of display text characters to 0.<p>
		 * @parameter capDisplay specifies if the scales displays are able to show text<p>
		 * @return Builder to define further parameters<p> 
		 */

		public Builder setCapDisplay(boolean capDisplay) {
			
			// Turning the display off clears the count. Turning it on keeps whatever count was
			// set, which may be 0.
			if (capDisplay == false) {
				tempCaps.maxDisplayTextChars = 0;
			}
			
			tempCaps.capDisplay = capDisplay;
			return this;
		}

		/** 
		 * Specifies if the device is a security scale.<p>
		 * @parameter isSecurityScale true for a security scale<p>
		 * @return Builder to define further parameters<p> 
		 */
		
		public Builder setIsSecurityScale(boolean isSecurityScale) {
			tempCaps.isSecurityScale = isSecurityScale;
			return this;
		}
		
		/** 
		 * Method to create a WNScaleOpenCaps object using the specified parameters.<p>
		 * @parameter None<p>
		 * @return WNScaleOpenCaps<p> 
		 */
		
		public WNScaleOpenCaps build() {

			// Field-by-field copy: a new field must be added here too, or build returns its
			// default.
			WNScaleOpenCaps ret = new WNScaleOpenCaps();

			ret.capZeroScale = tempCaps.capZeroScale;
			ret.capTareWeight = tempCaps.capTareWeight;
			ret.capPriceCalculating = tempCaps.capPriceCalculating;
			ret.capStatusUpdate = tempCaps.capStatusUpdate;
			ret.weightUnit = tempCaps.weightUnit;
			ret.maximumWeight = tempCaps.maximumWeight;
			ret.maxDisplayTextChars = tempCaps.maxDisplayTextChars;
			ret.capDisplay = tempCaps.capDisplay;
			ret.isSecurityScale = tempCaps.isSecurityScale;
			return ret;

		}
	}

	/** Returns the capZeroScale as defined with setCapZeroScale().<p>
	 * Initialized to false.<p>
	 * Specifies if the Scale is able to perform zero operations<p>
	 * <br>
	 * @return true if Scale can perform zero operations.<p>
	*/
	
	public boolean getCapZeroScale() {
		return capZeroScale;
	}

	/** Returns the capTareWeight as defined with setCapTareWeight().<p> 
	 * Initialized to false.<p>
	 * Specifies if the Scale is able to perform tare operations<p>
	 * <br>
	 * @return true if Scale can perform tare operations<p> 
	*/
	
	public boolean getCapTareWeight() {
		return capTareWeight;
	}

	/** Returns the capPriceCalculating as defined with setCapPriceCalculating().<p>
	 * Initialized to false.<p>
	 * Specifies if the Scale is able to perform price calculations<p>
	 * <br>
	 * @return true if Scale is able to perform price calculations<p> 
	*/
	
	public boolean getCapPriceCalculating() {
		return capPriceCalculating;
	}

	/** Returns the capStatusUpdate as defined with setCapStatusUpdate().<p> 
	 * Initialized to false.<p>
	 * Specifies if the Scale is able to register for StatusUpdateEvents.<p>
	 * <br>
	 * @return true if Scale can listen to status changes.<p>
	*/
	
	public boolean getCapStatusUpdate() {
		return capStatusUpdate;
	}

	/** Returns the weightUnit on device level as defined with setWeightUnit().<p>
	 * Initialized to GRAM.<p>
	 * return the weightUnit on device level<p>
	*/
	
	public WNScale.WeightUnit getWeightUnit() {
		return weightUnit;
	}

	/** Returns the maximumWeight as defined with setMaximumWeight().<p>
	 *  Initialized to Integer.MAX_VALUE<p>
	 * return the maximum weight on device level<p>
	*/
	
	public int getMaximumWeight() {
		return maximumWeight;
	}

	/** Returns the capDisplay property of the open operation.<p>
	 * Specifies if the Scale is able to display text<p>
	 * return true if display text is supported<p>
	*/

	public boolean getCapDisplay() {
		return capDisplay;
	}

	/** Returns the maximum number of display text characters.<p>
	 * return the maximum number of displayText characters<p>
	*/
	
	public int getMaxDisplayTextChars() {
		return maxDisplayTextChars;
	}

	/** Returns true if the maximum number of display text characters is &gt; 0.<p>
	*/

	public boolean getDisplayText() {
		// Derived from the count, not from capDisplay. After setCapDisplay(true) alone,
		// getCapDisplay is true while this returns false.
		return maxDisplayTextChars > 0;
	}

	/** Returns if this is a Security Scale or not.<br>
	 * @return Returns isSecurityScale<p>
	*/

	public boolean isSecurityScale() {
		return isSecurityScale;
	}

}
