package rd.cci;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app from its launcher and prints the screen that follows (mvn -q test -Dtest=AppLauncher). */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        Activity screen = TestApp.start();
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.print(TestApp.describe(screen.getWindow().getDecorView()));
    }
}
