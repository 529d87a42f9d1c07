package com.adobe.air;

/**
 * Told of a packager's progress.
 */
public interface Listener
{
	void progress(int done, int total);
}
