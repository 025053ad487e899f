package com.draredex.core.ui.splash;

/**
 * Invoked once from the SplashScreen constructor, after the window becomes visible.
 */
public interface SplashScreenTasks {

  /**
   * Perform the tasks the splash screen should run.
   *
   * @param splashScreen Splash screen the tasks are being run by.
   */
  void performTasks(SplashScreen splashScreen);
}
