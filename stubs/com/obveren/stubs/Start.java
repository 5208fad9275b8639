/*
 * The app's start on this machine: Robolectric, standing in for the phone, builds MainActivity
 * (create, start, resume) with the stand-ins of stubs/, then prints the page the bridge loaded and
 * the plugins it registered. Run: mvn test -Dtest=Start
 */
package com.obveren.stubs;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.obveren.app.MainActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("Page: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(activity.getBridge())).keySet());
  }
}
