package com.belrorel.core.filler;

/**
 * Stand-in for the document server's contract of the objects a filler can fill in: which filler
 * to use and how.
 */
public interface Fillable {

	/**
	 * How a filler writes the values it finds
	 */
	public enum FillMode {
		/**
		 * Every value found is written, replacing the current one
		 */
		ALL,

		/**
		 * Only the fields still empty get a value
		 */
		EMPTY
	}

	public Long getFillerId();

	public void setFillerId(Long fillerId);

	public FillMode getFillMode();

	public void setFillMode(FillMode fillMode);
}
