/*
 * Shows download progress for a batch of applications as a Swing panel that also acts as the
 * transfer listener. started resets the counters for each file and starts a one-second Swing timer
 * that redraws the bar, the percentage and the rate through updateStats, while progressed only
 * records the byte count. completed stops the timer and draws the final figures. The Cancel button
 * sets a flag that the transfer must read through isCancelled. startDownloadingApplications must
 * be called before nextApplication, which indexes into the array it stores.
 */
package com.draredex.plugin.account;

import com.draredex.My3sp;
import com.sshtools.common.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * <p>Display the progress of downloading an application's latest files.</p>
 * 
 */
public class ApplicationUpdatePane extends JPanel implements
    ApplicationUpdateProgress {
  private JProgressBar progress;

  private JLabel application;

  private JLabel message;

  private JLabel file;

  private long bytesTotal;

  private long bytesSoFar;

  /**
   * Byte count seen at the previous timer tick; the difference from bytesSoFar gives the bytes per
   * second, and zero makes the rate show as idle.
   */
  private long previousTotal;

  private JButton cancel;

  private boolean cancelled;

  private Timer updateTimer;

  private long timeStarted;

  private ApplicationProvider[] applications;

  private int index;

  /**
   * Creates a new ApplicationUpdatePane object.
   */
  public ApplicationUpdatePane() {
    setOpaque(false);
    // The maximum is set per file in started; the preferred width is fixed at 140 pixels while the
    // height follows the look and feel.
    progress = new JProgressBar(0, 0) {
      public Dimension getPreferredSize() {
        return new Dimension(140, super.getPreferredSize().height);
      }
    };
    progress.setStringPainted(true);
    progress.setFont(My3sp.MY3SP_FONT);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(2, 2, 0, 0);
    constraints.anchor = GridBagConstraints.CENTER;
    GridBagLayout gridbag = new GridBagLayout();
    JPanel labels = new JPanel(gridbag);
    labels.setOpaque(false);
    constraints.weightx = 0;
    constraints.weightx = 1;
    UIUtil.jGridBagAdd(labels, application = new JLabel(), constraints,
        GridBagConstraints.REMAINDER);
    UIUtil.jGridBagAdd(labels, file = new JLabel(), constraints,
        GridBagConstraints.REMAINDER);
    UIUtil.jGridBagAdd(labels, message = new JLabel(), constraints,
        GridBagConstraints.REMAINDER);
    JPanel centerPanel = new JPanel(new BorderLayout());
    centerPanel.setOpaque(false);
    JPanel gridPanel = new JPanel(new GridLayout(1, 1));
    gridPanel.setOpaque(false);
    gridPanel.add(progress);
    gridPanel.setBorder(BorderFactory.createEmptyBorder(8, 24, 4, 24));
    centerPanel.add(gridPanel, BorderLayout.SOUTH);
    centerPanel.add(labels, BorderLayout.CENTER);
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    buttonPanel.add(cancel = new JButton("Cancel"));
    buttonPanel.setOpaque(false);
    cancel.setMnemonic('c');
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancel();
      }
    });
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    add(centerPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
    // Redraws once a second on the event thread, so frequent progressed calls do not each repaint
    // the panel.
    updateTimer = new Timer(1000, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateStats();
      }
    });
  }

  private void cancel() {
    // Only a confirmed answer sets the flag, which the transfer must poll through isCancelled.
    if (JOptionPane.showConfirmDialog(this,
        "Are you sure you wish to cancel this download?", "Abort download",
        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
      cancelled = true;
      updateTimer.stop();
    }
  }

  public void started(long fileSize, String fileName) {
    bytesTotal = fileSize;
    timeStarted = System.currentTimeMillis();
    // Clears any earlier cancel so a new file starts uncancelled.
    cancelled = false;
    previousTotal = 0;
    progress.setMaximum((int) fileSize);
    if (!isVisible()) {
      setVisible(true);
    }
    bytesSoFar = 0;
    updateStats();
    // Keeps only the part after the last '/', so "apps/tool/lib.jar" is shown as "lib.jar".
    int i = fileName.lastIndexOf('/');
    file.setText(i != -1 ? fileName.substring(i + 1) : fileName);
    updateTimer.start();
  }

  private String formatSize(long val) {
    // Integer division truncates, so 1536 bytes shows as "1Kb".
    int kb = (int) (val / 1024);
    return kb + "Kb";
  }

  private void updateStats() {
    progress.setValue((int) bytesSoFar);
    // For 512 of 2048 bytes this gives 25%; with zero bytes of a zero total the NaN quotient casts
    // to 0%.
    int pc = (int) (((double) bytesSoFar / (double) bytesTotal) * 100d);
    progress.setString(pc + "%");
    // The rate assumes ticks one second apart, so 204800 then 307200 bytes gives 100Kb/s; the
    // first tick after started shows Idle.
    String rate = (timeStarted == 0 || previousTotal == 0) ? "Idle"
        : (((bytesSoFar - previousTotal) / 1024) + "Kb/s");
    message.setText(formatSize(bytesSoFar) + " of "
        + formatSize(bytesTotal) + " - " + rate);
    previousTotal = bytesSoFar;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Only stores the count; the timer picks it up on its next tick.
   */
  public void progressed(long bytes) {
    this.bytesSoFar = bytes;
  }

  public void completed() {
    updateTimer.stop();
    // Zeroing previousTotal makes the final redraw show Idle instead of a partial rate.
    previousTotal = 0;
    updateStats();
    application.setText(" ");
  }

  public void startDownloadingApplications(ApplicationProvider[] applications) {
    this.applications = applications;
  }

  /**
   * The label is 1-based, so index 0 of three applications reads "(1 of 3)".
   */
  public void nextApplication(int index) {
    application.setText(applications[index].getName() + " (" + (index + 1)
        + " of " + applications.length + ")");
  }
}
