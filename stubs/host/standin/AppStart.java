// Stand-in host: the start command. Starts the auth service stand-in and runs the app under Robolectric from SplashActivity.
package standin;

import android.content.Intent;

import com.telletro.biometric.r2fas.uap.MainActivity;
import com.telletro.biometric.r2fas.uap.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * -Dauthservice.url=URL points the app at another server instead of the stand-in (a closed port shows the
 * retry dialog); -Dstandin.https=true serves the stand-in over https with a certificate the app does not pin.
 */
public class AppStart {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            AuthService service = null;
            if (System.getProperty("authservice.url") == null) {
                service = AuthService.start("", Boolean.getBoolean("standin.https"));
                service.addAccount("12345678", "A123456", "CHAN TAI MAN", "19800101", "91234567");
                System.setProperty("authservice.url", service.url());
            }
            System.out.println("Auth service: " + System.getProperty("authservice.url"));
            Device.setUp();
            Device device = new Device().withRunningClock();
            device.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
            device.runUntil(() -> device.top() instanceof MainActivity || Device.dialog() != null, 30000);
            device.runUntil(() -> false, 3000); // Main's own first steps (root detection, SDK start)
            System.out.println(device.screen());
            if (service != null) service.stop();
        }
    }
}
