package de.dordenia.app.dordenia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dordenia.app.dordenia.tracking.TrackerService;
import de.dordenia.app.dordenia.util.BillingManager;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Base of the app's tests. Robolectric starts the real DordeNiaApplication from the manifest
 * before each test. The app keeps its state in process-wide singletons, which outlive a test in
 * Robolectric's class loader, so they are made anew after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Runs the main looper until the condition holds; AsyncTasks work on real threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Runs an async StorageHelper call and waits for its callback's value. */
    public static <T> T get(Consumer<Callbackable<T>> call) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        call.accept(value -> result.compareAndSet(null, new Object[]{value}));
        await(() -> result.get() != null);
        @SuppressWarnings("unchecked") T value = (T) result.get()[0];
        return value;
    }

    /** Lets pending background work and its callbacks finish. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetSingletons() throws Exception {
        settle();
        if (StorageHelper.sharedInstance.db != null) StorageHelper.sharedInstance.db.close();
        StorageHelper.sharedInstance = newInstance(StorageHelper.class);
        TrackerService.sharedInstance = newInstance(TrackerService.class);
        Field billing = BillingManager.class.getDeclaredField("instance");
        billing.setAccessible(true);
        billing.set(null, newInstance(BillingManager.class));
    }

    private static <T> T newInstance(Class<T> type) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
