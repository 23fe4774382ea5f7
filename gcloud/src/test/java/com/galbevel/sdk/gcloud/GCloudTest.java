/*
 * Tests GCloud against a local GVoiceServer, which it reaches by setting the JVM's http.proxyHost
 * and http.proxyPort so that GCloud's HTTP requests go to that server's HTTP port. Listener
 * results land in two-slot arrays, with index 0 for the success value and index 1 for the error
 * text. waitFor runs the main looper until a slot fills, since the callbacks are delivered there.
 * Each test gets a fresh Activity and GCloud.
 */
package com.galbevel.sdk.gcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galbevel.sdk.gcloud.listener.IDownloaderListener;
import com.galbevel.sdk.gcloud.listener.IUploaderListener;
import com.galbevel.stubs.GVoiceServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GCloudTest {
	private GVoiceServer server;
	private Activity activity;
	private GCloud cloud;
	/**
	 * Index 0 holds the value from onSuccess and index 1 the error from onFailed; tests reset the
	 * slot they expect to be filled next.
	 */
	private final String[] uploaded = new String[2];
	private final String[] downloaded = new String[2];

	@Before
	public void setUp() throws Exception {
		server = new GVoiceServer(0, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		cloud = new GCloud();
		cloud.setUploaderListener(new IUploaderListener() {
			public void onSuccess(String file, String url) { uploaded[0] = url; }
			public void onFailed(String file, String error) { uploaded[1] = error; }
		});
		cloud.setDownloaderListener(new IDownloaderListener() {
			public void onSuccess(String url, String file) { downloaded[0] = file; }
			public void onFailed(String url, String error) { downloaded[1] = error; }
		});
	}

	@After
	public void tearDown() throws Exception {
		if (cloud.threadPool != null) {
			cloud.destroy();
		}
		server.stop();
	}

	/** Runs the main looper, where the SDK posts its callbacks, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Sets a 15-second deadline; each turn runs the queued main-looper tasks, then sleeps 10
		// ms so that the SDK's worker threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private File gcloudFile(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes each size's content the same on every run.
		new Random(size).nextBytes(data);
		File file = new File(cloud.GCLOUD_DIR, name);
		Files.write(file.toPath(), data);
		return file;
	}

	private void initialize() throws Exception {
		cloud.initialize(activity, 7, 3, 10001L, "testgame", "1.0");
		// initialize returns before the address is known; CloudIP becomes non-null only once the
		// fetch completes.
		waitFor(() -> cloud.CloudIP != null);
	}

	private void uploadAndDownload(File file) throws Exception {
		// Only the success slots are cleared, so the error slots must already be null for the
		// assertNull below to pass.
		uploaded[0] = null;
		downloaded[0] = null;
		assertTrue(cloud.uploadFile(file.getPath()));
		waitFor(() -> uploaded[0] != null || uploaded[1] != null);
		assertNull(uploaded[1], uploaded[1]);
		assertTrue(uploaded[0].endsWith(".bin"));
		assertTrue(cloud.downloadFile(uploaded[0]));
		waitFor(() -> downloaded[0] != null || downloaded[1] != null);
		// The download lands in GCLOUD_DIR under the URL's last segment, so ".../x.bin" gives
		// GCLOUD_DIR + "x.bin"; because the name is appended without a separator, GCLOUD_DIR must
		// end with one.
		assertEquals(cloud.GCLOUD_DIR + uploaded[0].substring(uploaded[0].lastIndexOf('/') + 1), downloaded[0]);
		// Byte-for-byte equality shows the round trip kept every byte, including the random values
		// above 127.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(downloaded[0]).toPath()));
	}

	@Test
	public void initializeFetchesAddressThenUploadAndDownloadRoundTrip() throws Exception {
		cloud.setLogDebug(true);
		initialize();
		assertTrue(new File(cloud.GCLOUD_DIR).isDirectory());
		assertEquals("127.0.0.1", cloud.CloudIP);
		assertEquals(server.getTcpPort(), cloud.CloudPort);
		// With debug on, initialize has written at least one line under the GCloud tag.
		assertFalse(ShadowLog.getLogsForTag("GCloud").isEmpty());
		uploadAndDownload(gcloudFile("small.bin", 100));
		// 16389 bytes passes two multiples of 8192 and ends on 5 bytes, so buffer boundaries of
		// that size are crossed and a short tail remains.
		uploadAndDownload(gcloudFile("big.bin", 8192 * 2 + 5));
	}

	@Test
	public void logsAreQuietWithoutDebug() {
		cloud.setLogDebug(false);
		GCloudLog.d("hidden");
		GCloudLog.e("shown");
		// d is dropped while debug is off and e always logs, so exactly one entry appears.
		assertEquals(1, ShadowLog.getLogsForTag("GCloud").size());
	}

	@Test
	public void switchServerFetchesAgainForNewIds() throws Exception {
		initialize();
		cloud.switchServer(8, 4, 20002L, "othergame", "2.0");
		// switchServer clears the address at once and fetches it again in the background for the
		// new ids.
		assertNull(cloud.CloudIP);
		waitFor(() -> cloud.CloudIP != null);
		assertEquals(20002L, cloud.UserID);
		uploadAndDownload(gcloudFile("switched.bin", 300));
	}

	@Test
	public void uploadFailsForMissingFileWithoutAddressAndWhenRefused() throws Exception {
		// With the proxy moved to port 1, the address fetch cannot reach the server; the
		// "没有上传服务器地址" failure below depends on that.
		System.setProperty("http.proxyPort", "1");
		cloud.initialize(activity, 7, 3, 10001L, "testgame", "1.0");
		// A missing file is refused synchronously with false and is also reported through
		// onFailed, with text containing "不存在".
		assertFalse(cloud.uploadFile(cloud.GCLOUD_DIR + "none.bin"));
		waitFor(() -> uploaded[1] != null);
		assertTrue(uploaded[1].contains("不存在"));
		uploaded[1] = null;
		// An existing file is still refused while no address has been fetched.
		assertFalse(cloud.uploadFile(gcloudFile("a.bin", 10).getPath()));
		waitFor(() -> uploaded[1] != null);
		assertEquals("没有上传服务器地址", uploaded[1]);

		System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
		cloud.switchServer(7, 3, 10001L, "testgame", "1.0");
		waitFor(() -> cloud.CloudIP != null);
		// The address is known but the server is gone, so uploadFile accepts the job and returns
		// true, and the failure arrives later through onFailed with the exception text.
		server.stop();
		uploaded[1] = null;
		assertTrue(cloud.uploadFile(gcloudFile("b.bin", 10).getPath()));
		waitFor(() -> uploaded[1] != null);
		assertTrue(uploaded[1], uploaded[1].startsWith("上传服务器GCloudUpload Exception"));
		assertNull(uploaded[0]);
	}

	@Test
	public void applicationContextGetsFailuresAndResultsToo() throws Exception {
		// The application context, in place of an Activity, must still receive both the failure
		// and the round-trip results.
		cloud.initialize(RuntimeEnvironment.getApplication(), 7, 3, 10001L, "testgame", "1.0");
		waitFor(() -> cloud.CloudIP != null);
		assertFalse(cloud.uploadFile(cloud.GCLOUD_DIR + "none.bin"));
		waitFor(() -> uploaded[1] != null);
		uploaded[1] = null;
		uploadAndDownload(gcloudFile("app.bin", 10));
	}

	@Test
	public void downloadFailsForNullAndMissingUrl() throws Exception {
		initialize();
		// A null URL is refused with false and is still reported through onFailed.
		assertFalse(cloud.downloadFile(null));
		waitFor(() -> downloaded[1] != null);
		downloaded[1] = null;
		// A URL the server lacks is accepted, then fails later, leaving no local file of that
		// name.
		assertTrue(cloud.downloadFile("http://127.0.0.1:" + server.getHttpPort() + "/voice/missing.amr"));
		waitFor(() -> downloaded[1] != null);
		assertNull(downloaded[0]);
		assertFalse(cloud.isGCloudFileExist("missing.amr"));
	}

	@Test
	public void manageGCloudFiles() throws Exception {
		initialize();
		File file = gcloudFile("keep.bin", 10);
		// Only the last segment of the argument is looked at, so a URL on any host finds keep.bin
		// in GCLOUD_DIR.
		assertTrue(cloud.isGCloudFileExist("http://host/x/keep.bin"));
		assertTrue(cloud.isFileExist(file.getPath()));
		assertTrue(cloud.deleteGCloudFile("keep.bin"));
		assertFalse(cloud.isFileExist(file.getPath()));
		// deleteFile returns false once the file is already gone.
		assertFalse(cloud.deleteFile(file.getPath()));
		File other = gcloudFile("other.bin", 10);
		assertTrue(cloud.deleteFile(other.getPath()));
		gcloudFile("one.bin", 1);
		gcloudFile("two.bin", 2);
		cloud.deleteAllGCloudFile();
		// The directory may empty only after deleteAllGCloudFile returns, so the test waits for
		// it.
		waitFor(() -> new File(cloud.GCLOUD_DIR).list().length == 0);
	}
}
