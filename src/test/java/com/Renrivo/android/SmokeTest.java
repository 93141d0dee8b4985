package com.Renrivo.android;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.Renrivo.android.slitte.SlitteApp;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void appStarts() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof SlitteApp);
  }
}
