/*
 * A wizard shell built on a CardLayout with three cards: welcome, page and finish. The page card
 * stacks every WizardPage component in a second CardLayout, keyed by array index, under a header
 * that shows the page's title and description. Back and Next ask the subclass's selectNextPage for
 * the neighbouring page, and a null answer leads to the welcome or finish card. show is where the
 * step and current page are recorded, the cards switched and the buttons enabled. Finish passes
 * the finish card's name field to the subclass's finish.
 */
package com.draredex.core.ui.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A wizard: a welcome step, then the pages that the subclass chooses one at a time through
 * selectNextPage, then a finish step with a summary and a name field.
 */
public abstract class WizardPanel extends JPanel {
  static final String WELCOME = "welcome";
  static final String PAGE = "page";
  static final String FINISH = "finish";

  /**
   * The order of this array fixes each page's card name, which is its index written as a string.
   */
  protected WizardPage[] pages;
  /**
   * The page on screen, null on the welcome and finish steps; next validates it, and both
   * directions pass it to selectNextPage.
   */
  WizardPage current;
  /**
   * Holds one of the three step constants; next and back compare against it to decide what to do.
   */
  String step = WELCOME;
  CardLayout cards = new CardLayout();
  JPanel body = new JPanel(cards);
  JPanel pageHolder = new JPanel(new BorderLayout());
  // every page is a card, so the wizard is as large as its largest page
  CardLayout pageCards = new CardLayout();
  JPanel pageArea = new JPanel(pageCards);
  JPanel header = new JPanel(new BorderLayout());
  JLabel pageTitle = new JLabel();
  JTextArea pageDescription = text();
  FinishPage finishPage = new FinishPage();
  JButton back = new JButton("< Back");
  JButton next = new JButton("Next >");
  JButton finishButton = new JButton("Finish");
  JButton cancelButton = new JButton("Cancel");

  public WizardPanel(WizardPage[] pages, String welcomeTitle, String welcomeMessage, Icon icon,
                     Icon welcomeIcon, Dimension size) {
    super(new BorderLayout());
    this.pages = pages;

    JPanel welcome = new JPanel(new BorderLayout(8, 8));
    welcome.setBackground(Color.white);
    welcome.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    welcome.add(new JLabel(welcomeIcon), BorderLayout.WEST);
    JPanel welcomeText = new JPanel(new BorderLayout(4, 4));
    welcomeText.setOpaque(false);
    JTextArea title = text();
    title.setText(welcomeTitle);
    title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
    welcomeText.add(title, BorderLayout.NORTH);
    JTextArea message = text();
    message.setText(welcomeMessage + "\n\nClick Next to continue.");
    welcomeText.add(message, BorderLayout.CENTER);
    welcome.add(welcomeText, BorderLayout.CENTER);

    pageTitle.setFont(pageTitle.getFont().deriveFont(Font.BOLD));
    JPanel headerText = new JPanel(new BorderLayout());
    headerText.setOpaque(false);
    headerText.add(pageTitle, BorderLayout.NORTH);
    headerText.add(pageDescription, BorderLayout.CENTER);
    header.setBackground(Color.white);
    header.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 4));
    header.add(headerText, BorderLayout.CENTER);
    header.add(new JLabel(icon), BorderLayout.EAST);
    header.add(new JSeparator(), BorderLayout.SOUTH);
    pageHolder.add(header, BorderLayout.NORTH);
    for (int i = 0; i < pages.length; i++) {
      // Card names are "0", "1", "2" and so on, matching the indexOf lookup in show.
      pageArea.add(pages[i].getPageComponent(), String.valueOf(i));
    }
    pageHolder.add(pageArea, BorderLayout.CENTER);

    body.add(welcome, WELCOME);
    body.add(pageHolder, PAGE);
    body.add(finishPage, FINISH);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(back);
    buttons.add(next);
    buttons.add(finishButton);
    buttons.add(cancelButton);
    JPanel south = new JPanel(new BorderLayout());
    south.add(new JSeparator(), BorderLayout.NORTH);
    south.add(buttons, BorderLayout.CENTER);

    back.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        back();
      }
    });
    next.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        next();
      }
    });
    finishButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The name is read only when Finish is pressed, so it includes any edits the user made
        // after refresh filled the field from getFinishName.
        finish(finishPage.name.getText());
      }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancel();
      }
    });

    add(body, BorderLayout.CENTER);
    add(south, BorderLayout.SOUTH);
    // The wizard starts on the welcome card with Back and Finish disabled.
    show(WELCOME, null);
  }

  /**
   * Builds a read-only, word-wrapped, transparent and borderless text area that reads like a
   * multi-line label.
   */
  static JTextArea text() {
    JTextArea area = new JTextArea();
    area.setEditable(false);
    area.setOpaque(false);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    area.setBorder(null);
    return area;
  }

  /**
   * Moves forward: the current page must validate first; a null next page leads to the finish
   * step.
   */
  public void next() {
    // The Next button is already disabled on the finish step; this guard also covers direct calls.
    if (step.equals(FINISH)) {
      return;
    }
    // On the welcome step current is null, so nothing is validated and selectNextPage(null, 1)
    // picks the first page.
    if (current != null) {
      try {
        current.validatePage();
      } catch (ValidationException ex) {
        // A failed validation shows the exception's message in a dialog titled with the page's
        // title, and the wizard stays on the same page.
        JOptionPane.showMessageDialog(this, ex.getMessage(), current.getPageTitle(),
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
    WizardPage page = selectNextPage(current, 1);
    // Example: leaving the last of three pages, a subclass that returns null sends the wizard to
    // the finish card, which show refreshes from the subclass's getters.
    show(page == null ? FINISH : PAGE, page);
  }

  /**
   * Moves back; from the finish step the subclass is asked with a null page, and a null result
   * leads to the welcome step.
   */
  public void back() {
    if (step.equals(WELCOME)) {
      return;
    }
    // Going back from the finish step passes a null page, which leaves the choice of page to
    // return to with the subclass.
    WizardPage page = selectNextPage(step.equals(FINISH) ? null : current, -1);
    show(page == null ? WELCOME : PAGE, page);
  }

  void show(String step, WizardPage page) {
    this.step = step;
    current = page;
    // Only a page step updates the page cards and the header.
    if (page != null) {
      pageCards.show(pageArea, String.valueOf(java.util.Arrays.asList(pages).indexOf(page)));
      pageTitle.setText(page.getPageTitle());
      pageDescription.setText(page.getPageDescription());
    } else if (step.equals(FINISH)) {
      finishPage.refresh();
    }
    cards.show(body, step);
    // Back is off only on the welcome step, Next is off only on the finish step, and Finish is on
    // only on the finish step.
    back.setEnabled(!step.equals(WELCOME));
    next.setEnabled(!step.equals(FINISH));
    finishButton.setEnabled(step.equals(FINISH));
    // The layout is redone after the cards and header texts change, and the panel is repainted.
    revalidate();
    repaint();
  }

  public FinishPage getFinishPage() {
    return finishPage;
  }

  /**
   * Returns the page after currentPage for direction 1, or the page before it for direction -1.
   * currentPage is null when the wizard is leaving the welcome or finish step, and a null result
   * means the wizard leaves the pages.
   */
  public abstract WizardPage selectNextPage(WizardPage currentPage, int direction);

  public abstract void cancel();

  public abstract void finish(String name);

  public abstract String getSummary();

  public abstract String getFinishTitle();

  public abstract String getFinishDescription();

  public abstract String getFinishNameDescription();

  public abstract String getFinishName();

  /**
   * The last step: title, description, the summary and the name to finish with.
   */
  public class FinishPage extends JPanel {
    JLabel title = new JLabel();
    JTextArea description = text();
    JTextArea summary = new JTextArea(8, 30);
    JTextArea nameDescription = text();
    JTextField name = new JTextField();
    JPanel namePanel = new JPanel(new BorderLayout(4, 4));

    FinishPage() {
      super(new BorderLayout(4, 4));
      setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
      summary.setEditable(false);
      JPanel top = new JPanel(new BorderLayout(4, 4));
      top.add(title, BorderLayout.NORTH);
      top.add(description, BorderLayout.CENTER);
      namePanel.add(nameDescription, BorderLayout.NORTH);
      namePanel.add(name, BorderLayout.CENTER);
      add(top, BorderLayout.NORTH);
      add(new JScrollPane(summary), BorderLayout.CENTER);
      add(namePanel, BorderLayout.SOUTH);
    }

    /**
     * Pulls the title, description, summary and name from the subclass's abstract getters, so
     * their values reflect whatever the pages hold at that moment.
     */
    void refresh() {
      title.setText(getFinishTitle());
      description.setText(getFinishDescription());
      summary.setText(getSummary());
      // Moves the caret to the start so the scroll pane shows the top of the summary rather than
      // the end left by setText.
      summary.setCaretPosition(0);
      nameDescription.setText(getFinishNameDescription());
      name.setText(getFinishName());
    }

    /**
     * Shows or hides the name field and its description together, because both sit in the same
     * panel.
     */
    public void setNameVisible(boolean visible) {
      namePanel.setVisible(visible);
    }
  }
}
