package com.wn.retail.jpos113.scale;

/** 
 * Class for defining the enable-time capabilities of a scale device.
 * <p>
 * The builder pattern which is implemented with the static inner class {@link WNScaleEnableCaps.Builder} of 
 * this class needs to be used for constructing the WNScaleEnableCaps object.<p>
 * 
 * The following parameters can be defined:<p>
 * <ul>
 * <li>maximumWeight</li>
 * <li>initialTareWeight</li>
 * <li>maximumUnitPrice</li>
 * <li>maximumTareWeight</li>
 * </ul>
 */

public final class WNScaleEnableCaps {

	/**
	 * Any value whose setter is never called keeps these defaults: the type's maximum for the
	 * three limits, and 0 for the initial tare.
	 */
	private int maximumWeight = Integer.MAX_VALUE;
	private int initialTareWeight = 0;
	private long maximumUnitPrice = Long.MAX_VALUE;
	private int maximumTareWeight = Integer.MAX_VALUE;

	private WNScaleEnableCaps() {
	}

	/** 
	 * Builder for a WNScaleEnableCaps object.
	 * 
	 */
	public static final class Builder {

		/**
		 * Setters write into this private instance and build copies it into a fresh object. Built
		 * caps therefore do not change with later setter calls, and one builder can build several.
		 */
		private final WNScaleEnableCaps tempCaps = new WNScaleEnableCaps();

		/**
		 * Sets the maximum weight the scale can deal with.<br>
		 * 
		 * @parameter maximumWeight If &lt; 0 the maximum weight will be set to zero otherwise to the specified value.<br>
		 * 
		 * @return the builder for chaining the operations.<br> 
		 */

		public Builder setMaximumWeight(int maximumWeight) {

			// Unlike the other setters, a negative value is clamped to 0 here instead of rejected.
			if (maximumWeight < 0) { // set to 0 (because we got a negative maximumWeight)
				tempCaps.maximumWeight = 0;
			} else {
				tempCaps.maximumWeight = maximumWeight;
			}
			return this;

		}

		/** 
		 * Defines the initial tare weight.
		 * 
		 * @parameter initialTareWeight If &lt; 0 IllegalArgumentException will be thrown. Otherwise the value will be set.<br>
		 * 
		 * @return The builder<br> 
		 */

		public Builder setInitialTareWeight(int initialTareWeight) {

			// Zero is accepted. A negative value throws and leaves the earlier value in place.
			if (initialTareWeight < 0) {
				throw new IllegalArgumentException(
						"invalid property initialization initialTareWeight=" + initialTareWeight);
			} else {
				tempCaps.initialTareWeight = initialTareWeight;
			}
			return this;
		}

		/** 
		 * Defines the maximum unit price.<br><br>
		 * 
		 * @parameter maximumUnitPrice the maximum unit price. If &lt; 0 IllegalArgumentException will be thrown.<br>
		 * 
		 * @return The builder<br> 
		 */

		public Builder setMaximumUnitPrice(long maximumUnitPrice) {
			if (maximumUnitPrice < 0) {
				throw new IllegalArgumentException(
						"invalid property initialization maximumUnitPrice=" + maximumUnitPrice);
			} else {
				tempCaps.maximumUnitPrice = maximumUnitPrice;
			}
			return this;
		}

		/** 
		 * Specifies the maximum tare weight for a scale.<br><br>
		 * 
		 * @parameter maximumTareWeight the maximum tare weight. If &lt; 0 IllegalArgumentException will be thrown.<br>
		 * 
		 * @return The builder<br> 
		 */

		public Builder setMaximumTareWeight(int maximumTareWeight) {
			if (maximumTareWeight < 0) {
				throw new IllegalArgumentException(
						"invalid property initialization maximumTareWeight=" + maximumTareWeight);
			} else {
				tempCaps.maximumTareWeight = maximumTareWeight;
			}
			return this;
		}

		/** 
		 * Creates the "immutable" WNScaleEnableCaps object using the previously defined parameters.<br><br>
		 * @parameter None<br>
		 * @return The "immutable" WNScaleEnableCaps<br> 
		 */

		public WNScaleEnableCaps build() {

			// Field-by-field copy: a new field must be added here too, or build returns its
			// default.
			WNScaleEnableCaps ret = new WNScaleEnableCaps();

			ret.maximumWeight = tempCaps.maximumWeight;
			ret.initialTareWeight = tempCaps.initialTareWeight;
			ret.maximumUnitPrice = tempCaps.maximumUnitPrice;
			ret.maximumTareWeight = tempCaps.maximumTareWeight;

			return ret;

		}
	}

	/** Returns the maximumWeight as defined with setMaximumWeight(int).<br>
	 * Initialized to the default value Integer.MAX_VALUE.<br>
	 * @return the maximumWeight<br>
	*/

	public int getMaximumWeight() {
		return maximumWeight;
	}

	/** Returns the initialTareWeight as defined with setInitialTareWeight(int).<br>
	 * Initialized to the default value 0.<br>
	 * @return the initialTareWeight<br>
	 *
	*/

	public int getInitialTareWeight() {
		return initialTareWeight;
	}

	/** Returns the maximumUnitPrice as defined with  setMaximumUnitPrice(long).<br>
	 * Initialized to the default value Long.MAX_VALUE.<br>
	 * @return the maximum unit price<br>
	 *
	*/

	public long getMaximumUnitPrice() {
		return maximumUnitPrice;
	}

	/** Returns the maximumTareWeight as defined with setMaximumTareWeight(int).<br>
	 * Initialized to the default value Integer.MAX_VALUE.<br>
	 * @return the maximumTareWeight<br>
	*/

	public int getMaximumTareWeight() {
		return maximumTareWeight;
	}

}
