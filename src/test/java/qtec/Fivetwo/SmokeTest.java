package qtec.Fivetwo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void launcher() {
        QLodingSelect a = Robolectric.buildActivity(QLodingSelect.class).setup().get();
        assertNotNull(a.findViewById(R.id.iv_daeri));
    }
}
