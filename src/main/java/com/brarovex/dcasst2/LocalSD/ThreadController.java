/*
 * Holds one process-wide scheduled executor with a single thread, so bitmap tasks submitted
 * through it run one at a time.
 */
package com.brarovex.dcasst2.LocalSD;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 管控開啟的thread
 */
public class ThreadController {

	private static ScheduledExecutorService BitmapService = Executors
			.newScheduledThreadPool(1);

	public static ScheduledExecutorService getBitmapService() {

		return BitmapService;
	}

}
