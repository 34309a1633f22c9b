package dev.pages.readitback;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startsTheBridgeWithThePluginAsTheServiceListener() {
    App app = new App();
    assertNotNull(app.bridge.getPlugin("ReadAloud"));
    assertSame(app.bridge.getPlugin("ReadAloud").getInstance(), ReadAloudService.listener);
  }
}
