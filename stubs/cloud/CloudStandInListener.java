package cloud;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Cloud stand-in: runs {@code CloudStandIn} as its own process around a test run (and for the
 * start). The child reads its standard input and exits when that pipe closes, so it ends with
 * this JVM however that ends.
 */
public class CloudStandInListener extends RunListener {

    static final int PORT = 443;

    private static Process process;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    @Override
    public void testRunFinished(Result result) {
        stop();
    }

    public static synchronized void start() throws IOException, InterruptedException {
        if (process != null) {
            return;
        }
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        File log = new File(new File(System.getProperty("cloud.keystore")).getParentFile(), "cloud.log");
        process = new ProcessBuilder(java, "-cp", System.getProperty("cloud.classpath"), "cloud.CloudStandIn",
                Integer.toString(PORT), System.getProperty("cloud.keystore"), "changeit")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(CloudStandInListener::stop));
        for (int tries = 0; tries < 300; tries++) {
            if (!process.isAlive()) {
                throw new IOException("cloud stand-in exited; see " + log);
            }
            try (Socket socket = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("cloud stand-in did not start listening; see " + log);
    }

    public static synchronized void stop() {
        if (process == null) {
            return;
        }
        try {
            process.getOutputStream().close();
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy();
            }
        } catch (IOException | InterruptedException e) {
            process.destroy();
        }
        process = null;
    }
}
