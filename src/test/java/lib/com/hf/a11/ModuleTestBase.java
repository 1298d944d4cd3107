package lib.com.hf.a11;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ModuleStandIn;

/** Starts the module stand-in on UDP 127.0.0.1:48899 for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {

	protected ModuleStandIn module;

	@Before
	public void startModule() throws Exception {
		module = new ModuleStandIn(48899).start();
	}

	@After
	public void stopModule() {
		module.stop();
	}

	/** Runs the main looper until the condition holds, for up to 8 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
