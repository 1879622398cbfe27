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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the tests against the list service's stand-in (stubs/listservice.py), started here when
 * nothing answers on 127.0.0.1:80, with its certificate trusted for HTTPS, and waits for the app's
 * background tasks.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {
	/**
	 * Takes the org.apache.http classes from httpclient, as the org.apache.http.legacy library gives
	 * them on a device, and not the few of them (SSLSocketFactory among them) that android-all holds.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	static Process listService;

	/** Trusts the stand-in's certificate for HTTPS, once for each test class. */
	@BeforeClass
	public static void trustListService() throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		try (FileInputStream pem = new FileInputStream("stubs/listservice.pem");
				FileOutputStream out = new FileOutputStream("target/listservice-trust.p12")) {
			trust.setCertificateEntry("listservice", CertificateFactory.getInstance("X.509").generateCertificate(pem));
			trust.store(out, "listservice".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", "target/listservice-trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "listservice");
	}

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

	/**
	 * Stops the stand-in and answers every request on 127.0.0.1:80 with the given raw HTTP response
	 * until the returned socket is closed.
	 */
	static ServerSocket answerWith(String response) throws Exception {
		stopListService();
		ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
					}
					socket.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
				}
			}
		}).start();
		return server;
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

	/** A JSON object where the service's list should be closes the screen with a toast. */
	static void assertErrorObjectClosesTheScreen(Callable<Activity> start) throws Exception {
		try (ServerSocket service = answerWith("HTTP/1.1 404 Not Found\r\nContent-Length: 27\r\n\r\n{\"error\": \"List not found\"}")) {
			assertTrue(start.call().isFinishing());
			assertEquals("Something went wrong, Try again", ShadowToast.getTextOfLatestToast());
		}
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
