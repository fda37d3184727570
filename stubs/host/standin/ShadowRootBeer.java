// Stand-in host: the phone's file system for RootBeer. Under Robolectric it would see this machine's own su.
package standin;

import com.scottyab.rootbeer.RootBeer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The su checks see the device, not the machine the tests run on: a plain phone, unless rooted is set. */
@Implements(RootBeer.class)
public class ShadowRootBeer {

    public static boolean rooted;

    @Implementation
    protected boolean checkForSuBinary() {
        return rooted;
    }

    @Implementation
    protected boolean checkSuExists() {
        return rooted;
    }
}
