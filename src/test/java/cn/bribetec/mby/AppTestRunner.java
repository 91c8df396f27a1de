package cn.bribetec.mby;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * Robolectric's runner with the replacement server's classes shared by all sandboxes (one server per JVM); each test
 * starts with the server's seed (AppRun.startServer starts it afresh).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver").build();
    }

    @Override
    protected Statement methodBlock(FrameworkMethod method) {
        Statement test = super.methodBlock(method);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                StubServer.stop();
                // The app drops a tap within 500 ms of the last one (AppUtils.tryAcquireClick, real clock).
                Thread.sleep(510);
                test.evaluate();
            }
        };
    }
}
