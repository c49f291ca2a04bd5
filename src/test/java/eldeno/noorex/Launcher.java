package eldeno.noorex;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start: its launcher activity under Robolectric, the host, for as long as
 * -Dlaunch.seconds says (default 10), then a PNG of the screen at -Dlaunch.png. With
 * -Dlaunch.account=login:password@address:port an account pointing at a dispatch server is in the
 * settings first. Run by `mvn -B -Plaunch test` (see the README); the test suite does not run it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        try (AppHost host = new AppHost()) {
            String account = property("launch.account", "");
            if (!account.isEmpty()) {
                String[] credentials = account.substring(0, account.lastIndexOf('@')).split(":", 2);
                String server = account.substring(account.lastIndexOf('@') + 1);
                int colon = server.lastIndexOf(':');
                host.seedAccount("Dispatch", credentials[0], credentials.length > 1 ? credentials[1] : "",
                        server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
            }
            host.launch();
            host.run(Long.parseLong(property("launch.seconds", "10")) * 1000L);
            Activity top = host.top();
            File png = host.screenshot(new File(property("launch.png", "target/screen.png")));
            System.out.println("Screen of " + top.getClass().getSimpleName() + " written to " + png.getAbsolutePath());
        }
    }

    private static String property(String name, String fallback) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() || value.startsWith("${") ? fallback : value;
    }
}
