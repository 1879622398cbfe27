package com.galvefen.mauiactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.galvefen.mauiactivities.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
		Runtime.getRuntime().addShutdownHook(new Thread(listService::destroy));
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

	/**
	 * With no network and no cached copy the screen closes with a toast; after one online load it
	 * shows its list from the cache offline, and online when the service answers nothing.
	 */
	static void assertFallsBackToCachedList(Callable<Activity> start, int listViewId, int rows) throws Exception {
		NetworkInfo online = connectivity().getActiveNetworkInfo();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		assertTrue(start.call().isFinishing());
		assertEquals("Something went wrong, Try again", ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity()).setActiveNetworkInfo(online);
		start.call();
		Dao.clearDaoData();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		assertEquals(rows, ((ListView) start.call().findViewById(listViewId)).getAdapter().getCount());

		Dao.clearDaoData();
		shadowOf(connectivity()).setActiveNetworkInfo(online);
		stopListService();
		assertEquals(rows, ((ListView) start.call().findViewById(listViewId)).getAdapter().getCount());
	}

	/** Waits until the screen's list has its adapter, or the screen closes. */
	static <T extends Activity> T waitForList(T activity, int listViewId) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(listViewId);
		waitFor(() -> list.getAdapter() != null || activity.isFinishing());
		return activity;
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
