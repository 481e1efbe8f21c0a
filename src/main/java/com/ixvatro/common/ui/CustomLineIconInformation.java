/*
 * Holds the name, colors, text size and shape for an icon, filled only through the nested Builder,
 * whose constructor takes the three required values and whose chained setters fill the optional
 * ones before build copies every field into a new instance.
 */
package com.ixvatro.common.ui;

public class CustomLineIconInformation {

	public String lineName;

	public String firstBackgroundColorString;

	public String secondBackgroundColorString;

	/**
	 * Like textSize, this default is always overwritten when the constructor copies the Builder's
	 * value, so defaults must be changed in the Builder.
	 */
	public String textColorString = "#ffffff";

	public float textSize = 14f;

	public IconShape shape;

	public enum IconShape {
		RECTANGLE, ROUNDED_RECTANGLE, CIRCLE, SQUARE
	}

	private CustomLineIconInformation(Builder builder) {
		lineName = builder.lineName;
		firstBackgroundColorString = builder.firstBackgroundColorString;
		secondBackgroundColorString = builder.secondBackgroundColorString;
		textColorString = builder.textColorString;
		textSize = builder.textSize;
		shape = builder.shape;
	}

	public static class Builder {
		private String lineName;

		private String firstBackgroundColorString;

		/**
		 * Stays null unless secondBackgroundColor is called.
		 */
		private String secondBackgroundColorString;

		private String textColorString = "#ffffff";

		private float textSize = 14f;

		private IconShape shape;

		public Builder(String lineName, String firstBackgroundColorString, IconShape shape) {
			this.lineName = lineName;
			this.firstBackgroundColorString = firstBackgroundColorString;
			this.shape = shape;
		}

		public Builder secondBackgroundColor(String secondBackgroundColorString) {
			this.secondBackgroundColorString = secondBackgroundColorString;

			return this;
		}

		public Builder textColor(String textColorString) {
			this.textColorString = textColorString;

			return this;
		}

		public Builder textSizeInSp(float textSize) {
			this.textSize = textSize;

			return this;
		}

		/**
		 * Each call returns a new instance from the current builder values, so one builder can
		 * produce several.
		 */
		public CustomLineIconInformation build() {
			return new CustomLineIconInformation(this);
		}
	}
}
