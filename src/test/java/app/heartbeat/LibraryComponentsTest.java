/*
 * Tests the heartbeat and library-version components inside a firebase-components
 * ComponentRuntime, built with Runnable::run so its tasks run on the calling thread.
 * HeartBeatStorage is a static singleton, so it is cleared before each test and every test records
 * into a fresh instance. One test builds the full runtime and checks the user agent and two
 * heartbeat checks. The others drive the storage directly, then check the 24-hour rule and the
 * null checks of createComponent.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Set;

import app.version.LibraryVersionComponent;
import app.version.LibraryVersionRegistrar;
import app.version.UserAgentProvider;
import app.version.VersionInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The parts under app/ in their host, firebase-components' ComponentRuntime. */
@RunWith(RobolectricTestRunner.class)
public class LibraryComponentsTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newStorage() throws ReflectiveOperationException {
        // The storage is a process-wide singleton: each test starts it on its own application.
        Field instance = HeartBeatStorage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private HeartBeatInfo heartBeat() {
        // Each call builds a new runtime holding only the Context and the heartbeat component.
        return ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class))
                .addComponent(HeartBeatInfoImpl.getComponent())
                .build()
                .get(HeartBeatInfo.class);
    }

    @Test
    public void readmeExample() {
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class))
                .addComponent(HeartBeatInfoImpl.getComponent())
                .addComponent(LibraryVersionComponent.getComponent())
                .addComponent(LibraryVersionRegistrar.createComponent("fire-core", "20.0.0"))
                .addComponent(LibraryVersionRegistrar.createComponent("kotlin", VersionInfo.getVersionString()))
                .build();
        // The user agent is space-separated name/version pairs whose order the assertion leaves
        // open, so it is compared as a set.
        String userAgent = runtime.get(UserAgentProvider.class).getUserAgent();
        HeartBeatInfo.HeartBeatResult first = runtime.get(HeartBeatInfo.class).checkHeartBeat("fire-core");
        HeartBeatInfo.HeartBeatResult second = runtime.get(HeartBeatInfo.class).checkHeartBeat("fire-core");

        assertEquals(Set.of("fire-core/20.0.0", "kotlin/" + kotlin.KotlinVersion.CURRENT), Set.of(userAgent.split(" ")));
        assertTrue(VersionInfo.getVersionString().matches("\\d+\\.\\d+\\.\\d+"));
        // The first check of the day returns COMBINED, and a second check on the same day for the
        // same name returns NONE.
        assertEquals(HeartBeatInfo.HeartBeatResult.COMBINED, first);
        assertEquals(HeartBeatInfo.HeartBeatResult.NONE, second);
    }

    @Test
    public void heartBeatsAreDueAgainAfter24Hours() {
        HeartBeatStorage storage = HeartBeatStorage.getInstance(context);
        long now = System.currentTimeMillis();
        // The global beat is exactly one day old and "a" was recorded now. So for "a" only the
        // global beat is due (GLOBAL). Then the new name "b" alone is due (SDK), and a repeat
        // gives NONE.
        assertTrue(storage.tryRecord("fire-global", now - DAY));
        assertTrue(storage.tryRecord("a", now));
        HeartBeatInfo info = heartBeat();
        assertEquals(HeartBeatInfo.HeartBeatResult.GLOBAL, info.checkHeartBeat("a"));
        assertEquals(HeartBeatInfo.HeartBeatResult.SDK, info.checkHeartBeat("b"));
        assertEquals(HeartBeatInfo.HeartBeatResult.NONE, info.checkHeartBeat("b"));
        // A record is due again at exactly DAY after the last one: one millisecond earlier is
        // refused.
        assertFalse(storage.tryRecord("a", now + DAY - 1));
        assertTrue(storage.tryRecord("a", now + DAY));
    }

    @Test
    public void aLibraryVersionNeedsANameAndAVersion() {
        // Each null argument throws a NullPointerException whose message names the missing field.
        assertEquals("Null libraryName",
                assertThrows(NullPointerException.class, () -> LibraryVersionRegistrar.createComponent(null, "1")).getMessage());
        assertEquals("Null version",
                assertThrows(NullPointerException.class, () -> LibraryVersionRegistrar.createComponent("core", null)).getMessage());
    }
}
