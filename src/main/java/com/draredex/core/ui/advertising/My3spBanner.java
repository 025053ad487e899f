/*
 * Shows a rotating banner image in a panel. The constructor seeds the shared list with a bundled
 * default banner. It then starts a background thread that fetches a list of image URLs and links,
 * caches each image under the application data directory and appends it to that list. A Swing
 * timer swaps the shown image every ten seconds, and a click opens the shown banner's link in a
 * browser.
 */
package com.draredex.core.ui.advertising;

import com.draredex.My3sp;
import com.sshtools.common.ui.ResourceIcon;
import com.sshtools.common.ui.SshToolsApplicationPanel;
import com.sshtools.common.util.BrowserLauncher;
import com.sshtools.j2ssh.io.IOUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple component to display rotating banners.
 * 
 */
public class My3spBanner extends JPanel {
  /**
   * Holds the default banner first; the download thread appends to it while the timer reads from
   * it, each call relying on Vector's own synchronization.
   */
  Vector activeBanners = new Vector();
  /**
   * Position of the next banner to show; it can run one past the end and is wrapped to zero by the
   * timer before use.
   */
  int index = 0;
  JLabel banner = new JLabel();
  Timer timer;
  DisplayBanner active = null;
  
  /**
   * Construct.
   */
  public My3spBanner() {
    super();
    setLayout(new BorderLayout());
    setBackground(new Color(82,121,206));
    setCursor(new Cursor(Cursor.HAND_CURSOR));
    
    // Must run before element 0 is read below, since it adds the default banner synchronously;
    // downloaded banners arrive later from another thread.
    loadActiveBanners();
    
    
    banner.setHorizontalAlignment(JLabel.CENTER);
    banner.setText("");
    
    JLabel separator = new JLabel(new ResourceIcon(My3spBanner.class, "separator.png"));
    add(new JLabel(new ResourceIcon(My3spBanner.class, "separator.png")), BorderLayout.SOUTH);
    add(separator, BorderLayout.NORTH);
    add(banner, BorderLayout.CENTER);
    
    // index is 0 here, so the default banner shows first; after the increment the first tick shows
    // element 1, or wraps back to 0 if no download has finished.
    active = (DisplayBanner)activeBanners.get(index);
    banner.setIcon(new ImageIcon(active.getImage()));
    banner.setToolTipText(active.getURL());
    
    index++;
    
    // Fires on the Swing event thread every 10000 ms; with three banners, index goes 1, 2, then 3
    // is wrapped to 0.
    timer = new Timer(10000, new ActionListener() {
      
      public void actionPerformed(ActionEvent evt) {
        if(index >= activeBanners.size()) {
          index = 0; 
        }
        synchronized (active) {
          
          
          active = (DisplayBanner)activeBanners.get(index);
          banner.setIcon(new ImageIcon(active.getImage()));
          banner.setToolTipText(active.getURL());
        }
        // Lays the panel out again in case the new image differs in size.
        My3spBanner.this.validate();
        index++;
      }
    });
    timer.start();
    
    banner.addMouseListener(new MouseAdapter()  {
      // Uses the banner showing at click time; a failed browser launch is reported in an error
      // dialog rather than thrown.
      public void mouseClicked(MouseEvent evt) {
        synchronized (active) {
          try {
            BrowserLauncher.openURL(active.getURL());
          }
          catch(IOException ex) {
            SshToolsApplicationPanel.showErrorMessage(My3spBanner.this, "Could not launch a browser", "Launch URL", ex);
          }
        }
      }
    });
  }
  
  private void loadActiveBanners() {
    // Add the default banner.
    activeBanners.add(
        new DisplayBanner(
            new ResourceIcon(My3spBanner.class, 
                "company_banner.png").getImage(), "http://vendor.example"));
    
    // Runs off the event thread so a slow or unreachable server does not delay construction; any
    // failure ends the thread, keeping the banners added so far.
    new Thread(new Runnable() {
      public void run() {
        InputStream in = null;
        FileOutputStream out = null;
        InputStream list = null;
        try {
          String launcher = System.getProperty("launcher.install", "false");
          // The query carries the launcher.install property, defaulting to false, and the
          // installation id.
          URL url = new URL("http://www.vendor.example/banners/banner.php?launcher=" + launcher + "&uid=" + My3sp.INSTALLTION_UID);
          list = url.openStream();
          BufferedReader reader = new BufferedReader(new InputStreamReader(list));
          String line;
          while ( (line = reader.readLine()) != null) {
            // Each non-empty line is read as "imageURL,link"; a line with fewer than two tokens
            // throws, and the outer catch then stops reading the list.
            StringTokenizer t = new StringTokenizer(line,",");
            if(line.trim().length()==0) {
              continue;
            }
            String imageName = (String)t.nextElement();
            String link = (String)t.nextElement();
            
            URL imageUrl = new URL (imageName);
            // Caches by the URL's path, e.g. path /banners/a.png becomes banners/a.png under the
            // data directory.
            File localFile = new File(My3sp.APPLICATION_DATA_DIR, imageUrl.getPath());
            
            if(!isWithin(new File(My3sp.APPLICATION_DATA_DIR, "."), localFile)) {
              log.warn("Banner " + imageUrl.toExternalForm() + " does not resolve to a file in the application data directory, won't add");
              continue;
            }
            
            localFile.getParentFile().mkdirs();
            
            // An image already cached is reused without downloading it again.
            if(!localFile.exists()) {
              try {
                in = imageUrl.openStream();
                byte[] b = new byte[1024];
                out = new FileOutputStream(localFile);
                int r = 0;
                while(true) {
                  // read returns -1 at end of stream; a zero-length read writes nothing and loops
                  // again.
                  r =in.read(b);
                  if (r > -1) {
                    if (r > 0)
                      out.write(b, 0, r);
                  }
                  else
                    break;
                }
                IOUtil.closeStream(in);
                IOUtil.closeStream(out);
              }
              catch(IOException ioe) {
                // A part-read banner is not kept, so that the next start reads it again
                IOUtil.closeStream(in);
                IOUtil.closeStream(out);
                localFile.delete();
              }
            }
            
            /* Get the image */
            log.debug("Adding banner " + localFile.getAbsolutePath() + " for link " + link + " from " + imageUrl.toExternalForm());
            // A failed download deletes its file, so such banners are skipped here.
            if(localFile.exists() && localFile.isFile()) {
              activeBanners.add(new DisplayBanner(Toolkit.getDefaultToolkit().createImage(localFile.getAbsolutePath()), link));
            }
            else {
              log.warn("Banner doesn't exist or isn't a file, won't add?");
            }

          }
        }
        catch(Throwable t) {
          // Cannot connect to the banner site or download image
          IOUtil.closeStream(in);
          IOUtil.closeStream(out);
          IOUtil.closeStream(list);
          return;
        }
        IOUtil.closeStream(in);
        IOUtil.closeStream(out);
        IOUtil.closeStream(list);
      }
    }).start();
  }
  
  /**
   * Pairs an image with the link opened when it is clicked.
   */
  class DisplayBanner {
    Image icon;
    String url;
    DisplayBanner(Image icon, String url) {
      this.icon = icon;
      this.url = url;
    }
    public String getURL() {
      return url;
    }
    public Image getImage() {
      return icon;
    }
  }

  /**
   * Compares canonical paths against the base with a trailing separator, so a sibling such as
   * data2 does not count as inside data, and neither does the base itself.
   */
  private static boolean isWithin(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    return file.getCanonicalPath().startsWith(basePath);
  }

  static private final File PROFILE = new File(My3sp.APPLICATION_DATA_DIR, "my3sp.profile");
  static private Log log = LogFactory.getLog(com.draredex.core.ui.advertising.My3spBanner.class);
}
