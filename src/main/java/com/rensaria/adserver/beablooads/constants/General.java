package com.rensaria.adserver.beablooads.constants;

/**
 * The Interface General.
 */
public interface General {
	
	/** SERVER_CONFIGURATION_AVAILABLE. */
	public final static int SERVER_CONFIGURATION_AVAILABLE = 1;

	/** SERVER_CONFIGURATION_UNAVAILABLE. */
	public final static int SERVER_CONFIGURATION_UNAVAILABLE = 0;
	
	/** The sdk version. */
	public static final String SDK_VERSION = "1.2.3";
	
	/** The banner height. */
	public final static int BANNER_HEIGHT = 149;
	
	
	/** Banner creative params. */
	public interface Params {		
		/** Click url. */
		public static final String URL = "rensaria_url";
	}
	
	
	/** Rotation criteria. */
	public interface RotationCriterias {		
		/** Least impressed criteria. */
		public static final String LIF = "lif";
		
		/** Round Robin cryteria. */
		public static final String ROUND_ROBIN = "round_robin";
	}
}
