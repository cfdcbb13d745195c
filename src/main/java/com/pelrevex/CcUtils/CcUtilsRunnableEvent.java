package com.pelrevex.CcUtils;

/**
 * When a runnable given to CcUtils.addRunnable runs; GLES ones run on every drawn frame.
 */
public enum CcUtilsRunnableEvent {
	GLES,
}
