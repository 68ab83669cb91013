// Stand-in for a browser's applet host, not a browser: it reads the first <applet> tag of
// an HTML page and its <param> tags, and runs wheelmenu of that size in a window.
// Documents the applet asks to show are printed, not opened.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
   final Map<String, String> params;
   final URL documentBase;
   final URL codeBase;
   final wheelmenu applet = new wheelmenu();
   final Frame window = new Frame();
   String status;

   AppletHost(URL page, String codebase, Map<String, String> params) throws Exception {
      this.params = params;
      documentBase = page;
      if (codebase == null)
         codebase = ".";
      codeBase = new URL(page, codebase.endsWith("/") ? codebase : codebase + "/");
   }

   public static void main(String[] args) throws Exception {
      File page = new File(args[0]);
      String html = Files.readString(page.toPath());
      Matcher tag = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
         Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
      if (!tag.find())
         throw new IllegalArgumentException("no <applet> tag in " + page);
      Map<String, String> params = new HashMap<>();
      Matcher param = Pattern.compile(
         "<param\\s+name\\s*=\\s*\"([^\"]*)\"\\s+value\\s*=\\s*\"([^\"]*)\"\\s*/?>",
         Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
      while (param.find())
         params.put(param.group(1), param.group(2));
      String attrs = tag.group(1);
      AppletHost host = new AppletHost(page.toURI().toURL(), attribute(attrs, "codebase"), params);
      host.show(Integer.parseInt(attribute(attrs, "width")),
         Integer.parseInt(attribute(attrs, "height")));
      host.applet.init();
      host.applet.start();
   }

   static String attribute(String attrs, String name) {
      Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"?([^\"\\s>]*)",
         Pattern.CASE_INSENSITIVE).matcher(attrs);
      return m.find() ? m.group(1) : null;
   }

   // Puts the applet, of the given size, in a window; init() and start() are the caller's
   void show(int width, int height) {
      applet.setStub(this);
      applet.setPreferredSize(new Dimension(width, height));
      window.add(applet);
      window.pack();
      window.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            applet.stop();
            applet.destroy();
            window.dispose();
            System.exit(0);
         }
      });
      window.setVisible(true);
   }

   // AppletStub
   public boolean isActive() { return true; }
   public URL getDocumentBase() { return documentBase; }
   public URL getCodeBase() { return codeBase; }
   public String getParameter(String name) { return params.get(name); }
   public AppletContext getAppletContext() { return this; }
   /**
    * Ignored here, where a browser would resize the applet.
    */
   public void appletResize(int width, int height) {}

   // AppletContext
   public AudioClip getAudioClip(URL url) { return null; }
   public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
   /**
    * No applet is found here, not even this one, where a browser returns the applets of the page.
    */
   public Applet getApplet(String name) { return null; }
   public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
   public void showDocument(URL url) { showDocument(url, "_self"); }
   public void showDocument(URL url, String target) {
      System.out.println("show: " + url + " " + target);
   }
   public void showStatus(String text) {
      if (!text.equals(status))
         System.out.println("status: " + text);
      status = text;
   }
   public void setStream(String key, InputStream stream) {}
   public InputStream getStream(String key) { return null; }
   public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
