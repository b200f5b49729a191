package com.selmetec.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.selmetec.android.lib.SelmetecMachine;
import com.selmetec.android.services.SelmetecService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh stub server (stubs/server/server.js) on a free loopback port for each test,
 * the app's settings pointed at it, and a fresh SelmetecService and SelmetecMachine for each test's Application.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected Process server;
    protected String serverUrl;
    protected final List<String> serverLog = new CopyOnWriteArrayList<>();

    /** Arguments for the stub server, e.g. "--min-version=99". */
    protected String[] serverArgs() {
        return new String[0];
    }

    @Before
    public void startServer() throws Exception {
        String[] cmd = new String[2 + serverArgs().length];
        cmd[0] = "node";
        cmd[1] = "stubs/server/server.js";
        System.arraycopy(serverArgs(), 0, cmd, 2, serverArgs().length);
        server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String first = out.readLine();
        serverUrl = first.substring(first.indexOf("http://"));
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) serverLog.add(l);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        SelmetecService.basePath = serverUrl;
        SelmetecService.placesPath = serverUrl;
        ReflectionHelpers.setStaticField(SelmetecService.class, "selmetecService", null);
        ReflectionHelpers.setStaticField(SelmetecMachine.class, "instance", null);
        SelmetecBaseActivityMenu.enableProFeatures(false);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
    }

    @After
    public void stopServer() throws InterruptedException {
        server.destroy();
        // The machine outlives the test's activities: its decoder thread would go on reading the next test's sound.
        SelmetecMachine machine = ReflectionHelpers.getStaticField(SelmetecMachine.class, "instance");
        Thread decoder = machine == null ? null : ReflectionHelpers.getField(machine, "samplerThread");
        if (decoder != null) {
            decoder.interrupt();
            decoder.join(2000);
        }
    }

    protected SelmetecService service() {
        return SelmetecService.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the app starts an activity of the given class from the given one, and returns its intent. */
    protected android.content.Intent waitForStarted(Activity from, Class<?> target) {
        final android.content.Intent[] found = new android.content.Intent[1];
        waitFor(target.getSimpleName() + " started", () -> {
            android.content.Intent i = shadowOf(from).getNextStartedActivity();
            while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(target.getName())))
                i = shadowOf(from).getNextStartedActivity();
            found[0] = i;
            return i != null;
        });
        return found[0];
    }

    /** Signs up a user through the service (as the sign-up screen does), with a complete profile if asked. */
    protected JSONObject signUp(String email, boolean completeProfile) throws Exception {
        JSONObject user = new JSONObject().put("email", email).put("password", "secret1")
                .put("username", email);
        service().registrazioneUtente(user);
        if (completeProfile) {
            JSONObject profile = new JSONObject().put("weight", 70).put("sex", "M").put("height", 175)
                    .put("birthYear", 1985);
            service().updateProfilo(profile);
        }
        return service().getStoredUserData();
    }
}
