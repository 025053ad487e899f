package com.draredex;

import java.io.File;
import java.nio.file.Files;

/**
 * Points user.home at a fresh temporary folder; call it before My3sp is loaded, so that the
 * program's settings never touch a real home.
 */
public class TestHome {
  public static File create() {
    try {
      File home = Files.createTempDirectory("my3sp-home").toFile();
      System.setProperty("user.home", home.getAbsolutePath());
      return home;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
