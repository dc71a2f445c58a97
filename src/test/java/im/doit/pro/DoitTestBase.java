package im.doit.pro;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.UUID;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import im.doit.pro.activity.DoitApp;
import syncserver.SyncServer;

/**
 * Base of the app's tests: the stand-in sync server on the port the app's settings name, and
 * DoitApp's static caches dropped so each test starts from its own fresh application. AsyncTasks
 * run their background part at once; their results arrive when the main looper idles.
 */
@RunWith(DoitTestBase.Runner.class)
public abstract class DoitTestBase {

    /** Loads the server (and Gson) outside the sandboxes, so that every sandbox shares the one server. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // These packages load from the parent loader, so the server kept in the system
            // properties has the same class in every sandbox.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("syncserver").doNotAcquirePackage("com.google.gson").build();
        }
    }

    protected static SyncServer server;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            // One server for the whole run, kept where every sandbox sees it.
            server = (SyncServer) System.getProperties().get("doit.server");
            if (server == null) {
                server = SyncServer.start(18080);
                System.getProperties().put("doit.server", server);
            }
        }
        // Only static non-final fields are reset; a field of a primitive type other than boolean,
        // int or long would make set throw.
        for (Field field : DoitApp.class.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.getName().equals("_context")) {
                continue;
            }
            field.setAccessible(true);
            Class<?> type = field.getType();
            // The (Object) cast keeps the conditional a reference type; without it 0 and null are
            // promoted to long, and unboxing null throws.
            field.set(null, type == boolean.class ? false : type == int.class ? 0 : type == long.class ? (Object) 0L : null);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected static String newEmail() {
        // All tests share one server for the run, so each user needs an address of its own.
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Signs a new user up through the app's API (sign up, then checkout) and returns the e-mail. */
    protected static String signUpAndLogin() {
        String email = newEmail();
        DoitApp.doitAPI().regist(email, email.substring(0, 9), "secret1");
        return email;
    }
}
