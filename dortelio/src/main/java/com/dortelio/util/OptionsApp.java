/*
 * One method that returns an Options value from getRestoreOptions.
 */
package com.dortelio.util;

public interface OptionsApp {
	public Options getRestoreOptions();
}
