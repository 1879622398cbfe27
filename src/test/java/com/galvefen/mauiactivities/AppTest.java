package com.galvefen.mauiactivities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.galvefen.mauiactivities.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the tests against the list service's stand-in (stubs/listservice.py), started here when
 * nothing answers on 127.0.0.1:80, and waits for the app's background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static Process listService;

	@Before
	public void startListService() throws Exception {
		Dao.clearDaoData();
		if (listServiceAnswers()) {
			return;
		}
		listService = new ProcessBuilder("python3", "stubs/listservice.py").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/listservice.log"))).start();
		final Process started = listService;
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
		for (int i = 0; i < 100 && !listServiceAnswers(); i++) {
			Thread.sleep(100);
		}
	}

	static void stopListService() throws InterruptedException {
		listService.destroy();
		listService.waitFor();
	}

	static boolean listServiceAnswers() {
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Lets background work and the main looper run until the condition holds, at most 10 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
