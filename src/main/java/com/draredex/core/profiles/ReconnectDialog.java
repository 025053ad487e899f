/*
 * Shows a countdown dialog that retries a lost connection until it succeeds, the user cancels, or
 * the failed-attempt limit is reached. showReconnectDialog sets the interval, the limit and the
 * ReconnectAction. setVisible then starts a one-second Swing timer whose ticks count down and, on
 * reaching zero, call doReconnect. doReconnect stops the timer and runs ReconnectAction.reconnect
 * on a new thread; a failure restarts the countdown through startCountdown, while success or the
 * last allowed failure hides the dialog. The timer, countdown, attempts and cancelled fields are
 * shared between the timer ticks, the buttons and that worker thread.
 */
package com.draredex.core.profiles;

import com.sshtools.common.ui.UIUtil;
import com.sshtools.j2ssh.SshEventAdapter;
import com.sshtools.j2ssh.transport.TransportProtocol;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class ReconnectDialog extends JDialog {

    JPanel panel1 = new JPanel();

    GridBagLayout gridBagLayout1 = new GridBagLayout();

    JLabel actionLabel = new JLabel();

    JLabel secondsLeft = new JLabel();

    JLabel failedAttempts = new JLabel();

    JButton cancel = new JButton();

    JButton connectNow = new JButton();

    JProgressBar progress = new JProgressBar();

    /**
     * Created anew on each setVisible(true) and stopped while an attempt runs, which is how the
     * buttons tell an attempt from a countdown.
     */
    Timer timer;

    ReconnectAction reconnect;

    int secondsBetweenAttempts;

    /**
     * Seconds left before the next attempt; startCountdown resets it to secondsBetweenAttempts and
     * each tick lowers it by one.
     */
    int countdown;

    int maxAttempts;

    /**
     * Set by Cancel and checked on the next timer tick, which then notifies the action and hides
     * the dialog.
     */
    boolean cancelled = false;

    /**
     * Failed attempts over the dialog's life; it is never reset, so the limit counts all failures
     * together.
     */
    int attempts = 0;

    public ReconnectDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        try {
            jbInit();
            pack();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ReconnectDialog() {
        this(null, "", false);
    }

    public static void showReconnectDialog(Frame owner, String title, boolean modal, int secondsTimeout,
                    int attempts, ReconnectAction reconnect) {

        // For a modal dialog setVisible blocks until the dialog is hidden, so dispose runs after
        // the retry loop ends.
        ReconnectDialog r = new ReconnectDialog(owner, title, modal);
        r.secondsBetweenAttempts = secondsTimeout;
        r.reconnect = reconnect;
        r.maxAttempts = attempts;
        r.setVisible(true);
        r.dispose();
    }

    public void setVisible(boolean b) {
        if (b) {
            // Tick example with a 30-second interval: the first tick shows 29 with progress 1, and
            // the thirtieth shows 0, fills the bar to its maximum of 30 and starts an attempt.
            timer = new Timer(1000, new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    if (cancelled) {
                        timer.stop();
                        reconnect.cancelled();
                        hide();
                        return;
                    }

                    countdown--;
                    secondsLeft.setText(String.valueOf(countdown) + " seconds");
                    progress.setValue(secondsBetweenAttempts - countdown);
                    if (countdown == 0) {
                        doReconnect();
                    }

                    repaint();
                }
            });

            // Must run before super.setVisible, which blocks for a modal dialog.
            startCountdown();
        }

        super.setVisible(b);

    }

    /**
     * Stopping the timer first keeps ticks from firing during the attempt; Connect Now also lands
     * here, in mid-countdown only.
     */
    private void doReconnect() {

        // Stop the timer
        timer.stop();

        // Attempt the reconnect in another thread
        new Thread(new Runnable() {

                        public void run() {
                            actionLabel.setText("Connecting....");
                            secondsLeft.setText("");
                            repaint();

                            if (reconnect.reconnect(new SshEventAdapter() {
                                public void onConnected(TransportProtocol transport) {
                                    actionLabel.setText("Connected, performing authentication");
                                    invalidate();
                                    repaint();
                                }

                                public void onAuthenticationComplete() {
                                    actionLabel.setText("Authentication complete");
                                    invalidate();
                                    repaint();
                                }
                            })) {
                                // Reconnect suceeded
                                hide();
                            }
                            else {
                                // Failed
                                attempts++;
                                // With maxAttempts 3, the first two failures restart the countdown
                                // and the third calls cancelled and hides; a limit of 0 or 1 ends
                                // on the first failure.
                                if (attempts < maxAttempts) {
                                    failedAttempts.setText(String.valueOf(attempts) + " failed attempts");
                                    startCountdown();

                                } else {
                                    reconnect.cancelled();
                                    hide();
                                }
                            }
                        }

                    }).start();

    }

    /**
     * Also runs when the dialog first opens, so the first countdown shows the failure text too.
     */
    final void startCountdown() {
        // Connect failed
        actionLabel.setText("Reconnect failed, will retry in");
        countdown = secondsBetweenAttempts;
        progress.setMaximum(secondsBetweenAttempts);
        progress.setValue(0);
        timer.start();
        repaint();
    }

    /**
     * Component initialization
     *
     * @throws java.lang.Exception
     */
    private void jbInit() throws Exception {

        panel1.setLayout(gridBagLayout1);
        panel1.setOpaque(true);

        // the info panel
        actionLabel.setText("Reconnect attempt failed! Trying again in ");
        secondsLeft.setText("30 seconds");

        // Cancel
        cancel.setText("Cancel");
        connectNow.setText("Connect Now");

        Insets in = new Insets(2, 8, 2, 2);
        Insets r = new Insets(2, 24, 2, 2);
        GridBagConstraints d = new GridBagConstraints();
        d.fill = d.HORIZONTAL;
        d.anchor = d.NORTH;
        d.insets = in;
        d.weightx = 1.0;
        // Only the last assignments count here: weight 2.0, anchored west, no fill; the east
        // anchor set below applies only to the failed-attempts label and Cancel.
        d.weightx = 2.0;
        d.anchor = d.WEST;
        d.fill = d.NONE;
        UIUtil.jGridBagAdd(panel1, actionLabel, d, 2);
        UIUtil.jGridBagAdd(panel1, secondsLeft, d, 2);
        UIUtil.jGridBagAdd(panel1, connectNow, d, GridBagConstraints.REMAINDER);
        UIUtil.jGridBagAdd(panel1, progress, d, GridBagConstraints.REMAINDER);
        UIUtil.jGridBagAdd(panel1, Box.createVerticalStrut(20), d, 2);
        d.anchor = d.EAST;
        UIUtil.jGridBagAdd(panel1, failedAttempts, d, 2);
        UIUtil.jGridBagAdd(panel1, cancel, d, GridBagConstraints.REMAINDER);

        this.cancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                // A stopped timer means an attempt is under way, so the dialog hides at once
                // instead of waiting for a tick.
                if (!timer.isRunning()) {
                    hide();
                }
            }
        });

        this.connectNow.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // While an attempt runs the timer is stopped, and no second attempt is started
                if (timer.isRunning()) {
                    doReconnect();
                }
            }
        });

        getContentPane().add(panel1);

    }

    /**
     * reconnect returns true on success and receives an adapter that updates the status label;
     * cancelled is called on a user cancel seen by a tick, or after the last allowed failure.
     */
    interface ReconnectAction {

        public boolean reconnect(SshEventAdapter eh);

        public void cancelled();

    }

}
