/*
 * Checks My3spBanner with its HTTP traffic sent through a proxy, which is set to a WebStandIn on a
 * random port. The company link shows first, and both served banners are downloaded into the
 * application data folder. One timer tick moves to the next link, and a click sends that link to
 * the browser log. A second tick returns to the first link.
 */
package com.draredex.core.ui.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draredex.My3sp;
import com.draredex.TestHome;
import com.draredex.Ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.WebStandIn;

/**
 * The banner: the company banner first, then the banners the banner list serves, downloaded into
 * the application data folder, rotated by the timer, each opening its link on click.
 */
public class BannerTest {
  static {
    TestHome.create();
  }

  @Test
  public void showsDownloadsRotatesAndOpensBanners() throws Exception {
    // The expression gives a port from 20000 to 39999. The proxy properties that follow send the
    // banner's HTTP requests to WebStandIn on that port.
    int port = 20000 + (int) (Math.random() * 20000);
    WebStandIn web = new WebStandIn(new File(System.getProperty("standin.data"), "web"), port);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));

    My3spBanner banner = new My3spBanner();
    assertEquals("http://vendor.example", banner.banner.getToolTipText());
    // Downloads run in the background, so the test waits until both served banners are active
    // before checking the file on disk.
    Ui.await(() -> banner.activeBanners.size() == 2);
    assertTrue(new File(My3sp.APPLICATION_DATA_DIR, "banners/banner1.png").isFile());

    // The timer's first listener is called directly on the event thread, so the test gets one tick
    // at once instead of waiting for the timer's interval.
    Ui.edt(() -> banner.timer.getActionListeners()[0].actionPerformed(null));
    assertEquals("http://vendor.example/offers", banner.banner.getToolTipText());
    for (MouseListener l : banner.banner.getMouseListeners()) {
      l.mouseClicked(new MouseEvent(banner.banner, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    }
    // BROWSER_LOG must name the file where opened links are recorded. The click's openURL entry is
    // polled for there, not checked once.
    File log = new File(System.getenv("BROWSER_LOG"));
    Ui.await(() -> new String(Files.readAllBytes(log.toPath())).contains("openURL(http://vendor.example/offers)"));
    Ui.edt(() -> banner.timer.getActionListeners()[0].actionPerformed(null));
    assertEquals("http://vendor.example", banner.banner.getToolTipText());
    web.stop();
  }
}
