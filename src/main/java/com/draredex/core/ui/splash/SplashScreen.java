package com.draredex.core.ui.splash;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Undecorated window that runs its tasks while shown, then closes itself two seconds after they
 * finish.
 */
public class SplashScreen extends JWindow {

  /**
   * Construct the splash screen.
   *
   * @param image Image to use for splash screen.
   * @param tasks Tasks to run while the splash screen is visible.
   */
  public SplashScreen(ImageIcon image, SplashScreenTasks tasks) {
	this(image, tasks, null);
  }

  /**
   * Construct the splash screen.
   *
   * @param image Image to use for splash screen.
   * @param tasks Tasks to run while the splash screen is visible.
   * @param owner Frame which owns the splash screen window.
   */
  public SplashScreen(ImageIcon image, SplashScreenTasks tasks, Frame owner) {
	// owner may be null, as the two-argument constructor passes; Swing then uses a shared hidden
	// owner frame.
	super(owner);
	this.tasks = tasks;
	this.image = image;
	init();
  }

  /**
   * Destroy the splash screen.
   */
  public void close() {
	setVisible(false);
	dispose();
  }

  /**
   * Set the text displayed for the current operation.
   *
   * @param text Operation text.
   */
  public void setOperationText(String text) {
	progressText.setText(text);
  }

  /**
   * Update the progress of the current operation.
   */
  public void completeOperation() {
	// Each call adds one; values past the maximum are clamped by the bar's model.
	progressBar.setValue(progressBar.getValue() + 1);
  }

  /**
   * Clear the operation text and restart the progress bar.
   *
   * @param max Maximum progress value.
   */
  public void reset(int max) {
	// max should equal the number of completeOperation calls expected for the bar to reach full.
	progressText.setText("");
	progressBar.setValue(0);
	progressBar.setMaximum(max);
  }

  /**
   * Initialize the splash screen.
   */
  private void init() {
	JPanel red = new JPanel();
	red.setLayout(new BorderLayout());
	red.setBorder(BorderFactory.createLineBorder(Color.black));
	red.setBackground(Color.white);
	JLabel image = new JLabel(this.image);
	JPanel panel = new JPanel(new BorderLayout());
	panel.setBackground(Color.white);
	progressBar.setBackground(Color.white);
	progressBar.setForeground(Color.black);
	progressBar.setBorderPainted(true);
	progressText.setHorizontalAlignment(SwingConstants.CENTER);
	progressText.setFont(new Font("Dialog", Font.PLAIN, 10));
	progressText.setText("");
	red.add(image);
	panel.add(progressText, BorderLayout.CENTER);
	panel.add(progressBar, BorderLayout.SOUTH);
	red.add(panel, BorderLayout.SOUTH);
	getContentPane().add(red, BorderLayout.CENTER);
	pack();
	Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension imageSize = image.getPreferredSize();
	// Centring uses the image label's size, e.g. a 1024x768 screen and 400x300 image give (312,
	// 234).
	setLocation(dimension.width / 2 - imageSize.width / 2, dimension.height / 2 - imageSize.height / 2);
	setVisible(true);
	// Runs on the constructor's thread, so the constructor returns only after all tasks complete.
	tasks.performTasks(this);
	// Fires once, on the event dispatch thread, 2000 ms after the tasks return.
	timer = new Timer(2000, new ActionListener() {

	  public void actionPerformed(ActionEvent evt) {
		close();
	  }
	});
	timer.setRepeats(false);
	timer.start();
  }
  public static final int DEFAULT_WAIT_TIME = 3000;
  private ImageIcon image;
  private JLabel progressText = new JLabel();
  private SplashScreenTasks tasks;
  private JProgressBar progressBar = new JProgressBar();
  Timer timer;
}
