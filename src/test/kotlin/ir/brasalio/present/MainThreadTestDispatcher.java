package ir.brasalio.present;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.test.TestCoroutineScheduler;
import kotlinx.coroutines.test.TestDispatcher;

/**
 * The phone's main dispatcher for the compose rule: work resumed on the main thread goes on at
 * once, and work resumed on another thread (after a network call, say) is posted to the main
 * looper, so composition and state writes stay on the main thread. Delays run on the rule's clock.
 * The posted work is also queued on that clock, so the rule's own waits on it (as at the end of a
 * test, when the main looper is not run) still run it, once.
 * Java can extend TestDispatcher, which Kotlin can't outside its library; javac can't see the Kotlin
 * member it names with a hyphen, so a Kotlin object is made of this class.
 */
public abstract class MainThreadTestDispatcher extends TestDispatcher {
    private final TestCoroutineScheduler scheduler = new TestCoroutineScheduler();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override public TestCoroutineScheduler getScheduler() { return scheduler; }

    @Override public boolean isDispatchNeeded(CoroutineContext context) { return Looper.myLooper() != Looper.getMainLooper(); }

    @Override public void dispatch(CoroutineContext context, Runnable block) {
        AtomicBoolean ran = new AtomicBoolean();
        Runnable once = () -> { if (ran.compareAndSet(false, true)) block.run(); };
        main.post(once);
        scheduler.registerEvent$kotlinx_coroutines_test(this, 0, once, context, task -> ran.get());
        scheduler.sendDispatchEvent$kotlinx_coroutines_test(context);
    }
}
