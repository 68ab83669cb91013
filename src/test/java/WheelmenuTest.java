/*
 * Exercises the wheel menu applet inside an AppletHost window. Each test builds a parameter map,
 * runs init(), and steers the applet by calling mouseMove and mouseDown directly. It then drives
 * frames itself through frame(), or lets start()'s thread run. Results are judged from colour
 * classes counted in the pixel array, from the status and documents the host records, and from the
 * applet's fields. Every host made is kept in hosts, so close() can halt its applet and dispose
 * its windows after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test hosts the applet as a page does: the stand-in host's stub, a window, init(), then
// frames as run() makes them; results are read from the pixels and from what the host is asked.
@SuppressWarnings("removal")
public class WheelmenuTest {
   /**
    * W and H are the size every host shows, and box() treats W as the row width of the pixel
    * array, so it holds only for unframed applets. FILL matches fillcolor in host().
    */
   static final int W = 320, H = 200, FILL = 0x202020;
   /**
    * Expected links and status texts are this string followed by the relative link, as the link
    * test and the status test check.
    */
   static final String CODE_BASE = new File("target/classes").toURI().toString();
   // The colour ramps are pure red, green and blue, so each material can be told apart
   static final IntPredicate SELECTED = p -> (p & 0xFFFF) == 0 && (p & 0xFF0000) != 0;
   /**
    * FACE keeps only green and SIDE only blue, matching facecolor 00FF00 and sidecolor 0000FF;
    * grey pixels, such as textured letters, match none of the three.
    */
   static final IntPredicate FACE = p -> (p & 0xFF00FF) == 0 && (p & 0xFF00) != 0;
   static final IntPredicate SIDE = p -> (p & 0xFFFF00) == 0 && (p & 0xFF) != 0;

   @Rule public TemporaryFolder dir = new TemporaryFolder();
   /**
    * Every host made in a test, for close() to tear down.
    */
   final List<Host> hosts = new ArrayList<>();

   // The host's stub, recording what the applet asks of it
   static class Host extends AppletHost {
      /**
       * Each showDocument call as url, a space, then target, in call order.
       */
      final List<String> shown = new ArrayList<>();
      Host(URL page, Map<String, String> params) throws Exception { super(page, CODE_BASE, params); }
      /**
       * Records the text without AppletHost's printing.
       */
      public void showStatus(String text) { status = text; }
      public void showDocument(URL url, String target) { shown.add(url + " " + target); }
   }

   // A page with every required parameter; pairs in more replace them (null removes)
   Host host(String... more) throws Exception {
      String[] page = { "", "test", // the licence parameter, under the name init() reads
         "newwindowlinks", "no", "framedelay", "0", "gcinterval", "10", "threadpriority", "5",
         "filtermode", "0", "textbaseline", "190", "textcolor", "FFFF00", "textured", "no",
         "fillstyle", "color", "fillcolor", "202020", "sidecolor", "0000FF", "facecolor", "00FF00",
         "selectedcolor", "FF0000", "font", "0", "flatletters", "no", "item00", "MENU" };
      Map<String, String> params = new HashMap<>();
      // Both arrays must have even length: index i is a name and i + 1 its value.
      for (int i = 0; i < page.length; i += 2)
         params.put(page[i], page[i + 1]);
      for (int i = 0; i < more.length; i += 2)
         if (more[i + 1] == null)
            params.remove(more[i]);
         else
            params.put(more[i], more[i + 1]);
      Host host = new Host(new File(dir.getRoot(), "page.html").toURI().toURL(), params);
      hosts.add(host);
      host.show(W, H);
      return host;
   }

   // init(), with the pointer in the middle, where the wheel holds still
   Host started(String... more) throws Exception {
      Host host = host(more);
      host.applet.init();
      host.applet.mouseMove(null, W / 2, H / 2);
      return host;
   }

   wheelmenu open(String... more) throws Exception {
      return started(more).applet;
   }

   @After public void close() {
      for (Host host : hosts) {
         halt(host.applet);
         // frame may be null here, as on pages that do not set framed.
         if (host.applet.frame != null)
            host.applet.frame.dispose();
         host.window.dispose();
      }
   }

   // stop() kills the animation thread with Thread.stop(): only while it sleeps between
   // frames, when it holds no lock of the toolkit's
   static void halt(wheelmenu a) {
      Thread thread = a.animThread;
      if (thread != null)
         await(() -> !thread.isAlive() || thread.getState() == Thread.State.TIMED_WAITING);
      a.stop();
   }

   // One frame in run()'s order, over a fill colour background
   static int[] frame(wheelmenu a) {
      // Restores the background first, as the colour fill style does; pixelCount bounds the copy,
      // so fillPixels must hold at least that many entries.
      System.arraycopy(a.fillPixels, 0, a.pixels, 0, a.pixelCount);
      a.animate();
      a.handle_objects();
      a.render_objects();
      a.s_filter();
      a.producefixed();
      // The returned array is the applet's own and the next frame overwrites it, so tests that
      // keep a frame clone it.
      return a.pixels;
   }

   static int count(int[] pixels, IntPredicate colour) {
      return (int) Arrays.stream(pixels).filter(colour).count();
   }

   /**
    * Maps index i to x = i % W and y = i / W; for example, index 645 is (5, 2). When nothing
    * matches, an empty Rectangle at (0, 0) is returned.
    */
   static Rectangle box(int[] pixels, IntPredicate colour) {
      Rectangle box = null;
      for (int i = 0; i < pixels.length; i++)
         if (colour.test(pixels[i])) {
            Rectangle p = new Rectangle(i % W, i / W, 1, 1);
            box = box == null ? p : box.union(p);
         }
      return box == null ? new Rectangle() : box;
   }

   // What the applet puts on screen: the frame, the status text and the overlay
   static BufferedImage screen(wheelmenu a) {
      BufferedImage shot = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
      Graphics g = shot.getGraphics();
      a.paint(g);
      g.dispose();
      return shot;
   }

   void image(String name, String format, int w, int h, int rgb) throws Exception {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < h; y++)
         for (int x = 0; x < w; x++)
            img.setRGB(x, y, x < w / 2 ? rgb : rgb ^ 0x777777);
      ImageIO.write(img, format, new File(dir.getRoot(), name));
   }

   // A GIF of two frames that plays once: no loop count
   void animation(String name, int first, int last) throws Exception {
      ImageWriter gif = ImageIO.getImageWritersByFormatName("gif").next();
      try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(dir.getRoot(), name))) {
         gif.setOutput(out);
         gif.prepareWriteSequence(null);
         for (int rgb : new int[] { first, last }) {
            BufferedImage frame = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
            // Fills all 128 pixels of the 16 x 8 frame: i % 16 is x and i / 16 is y.
            for (int i = 0; i < 16 * 8; i++)
               frame.setRGB(i % 16, i / 16, rgb);
            gif.writeToSequence(new IIOImage(frame, null, null), null);
         }
         gif.endWriteSequence();
      }
   }

   static void await(BooleanSupplier condition) {
      // Busy-waits, failing the test through assertTrue once 10 seconds pass with the condition
      // still false.
      long end = System.currentTimeMillis() + 10000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.onSpinWait();
      }
   }

   @Test public void withoutTheLicenceParameterInitIdlesAndDrawsNothing() throws Exception {
      // The empty-named parameter is removed, so init() runs on a thread of its own. After 1.5 s
      // it must still be alive with no pixel array. It is stopped only once it sleeps, for the
      // same reason halt() waits.
      Host host = host("", null);
      Thread init = new Thread(host.applet::init);
      init.start();
      init.join(1500);
      assertTrue(init.isAlive());
      assertNull(host.applet.pixels);
      await(() -> init.getState() == Thread.State.TIMED_WAITING);
      init.stop();
   }

   @Test public void theItemsOfWheelZeroAreDrawnInTheMiddle() throws Exception {
      // The front item is drawn in the selected colour, wider than 60 pixels and centred within 8
      // pixels. Other items give face-coloured pixels, and both corners keep the fill colour.
      int[] px = frame(open("item01", "WHEEL", "item07", "MENU"));
      Rectangle front = box(px, SELECTED);
      assertTrue(front.width > 60);
      assertEquals(W / 2, front.getCenterX(), 8);
      assertEquals(H / 2, front.getCenterY(), 8);
      assertTrue(count(px, FACE) > 100);
      assertEquals(FILL, px[0]);
      assertEquals(FILL, px[W * H - 1]);
   }

   @Test public void pointerAboveOrBelowSpinsTheWheelLeftOrRightTiltsIt() throws Exception {
      // Words of 1, 9 and 4 letters let the selected width tell which item is in front. A pointer
      // 60 pixels above the centre must bring item 1 forward within 20 frames, and 60 below must
      // bring item 7 forward within 40.
      wheelmenu a = open("item00", "I", "item01", "WHEELMENU", "item07", "MENU");
      int still = box(frame(a), SELECTED).width;
      a.mouseMove(null, W / 2, H / 2 - 60);
      for (int i = 0; i < 20 && a.activeItem == 0; i++)
         frame(a);
      assertEquals(1, a.activeItem);
      a.mouseMove(null, W / 2, H / 2);
      int above = box(frame(a), SELECTED).width;
      a.mouseMove(null, W / 2, H / 2 + 60);
      for (int i = 0; i < 40 && a.activeItem != 7; i++)
         frame(a);
      assertEquals(7, a.activeItem);
      a.mouseMove(null, W / 2, H / 2);
      int[] upright = frame(a).clone();
      int below = box(upright, SELECTED).width;
      assertTrue(above > below * 3 / 2 && below > still * 2);

      // x = 0 and x = W give the 60 and 120 degree limits. x = 192, a fifth of the half width
      // right of centre, gives 0.2 radians above 90 degrees.
      a.mouseMove(null, 0, H / 2);
      a.animate();
      assertEquals(Math.toRadians(60), a.pitch, 1e-4);
      a.mouseMove(null, W, H / 2);
      a.animate();
      assertEquals(Math.toRadians(120), a.pitch, 1e-4);
      a.mouseMove(null, W / 2 + W / 10, H / 2);
      frame(a);
      assertEquals(Math.toRadians(90) + 0.2, a.pitch, 1e-4);
      // The tilted frame must differ from the upright one while item 7 stays in front.
      assertFalse(Arrays.equals(upright, frame(a)));
      assertEquals(7, a.activeItem);
   }

   @Test public void aClickOpensTheSubmenuBesideAndTheBackStripGoesUp() throws Exception {
      // submenu00 = 1 makes a click on item 0 open wheel 1, whose only item is WHEELMENU. After 60
      // frames the front word is over four times the width of I, with face-coloured pixels left of
      // it.
      wheelmenu a = open("item00", "I", "submenu00", "1", "item10", "WHEELMENU");
      int top = box(frame(a), SELECTED).width;
      a.mouseDown(null, W / 2, H / 2);
      for (int i = 0; i < 60; i++)
         frame(a);
      Rectangle sub = box(a.pixels, SELECTED);
      assertTrue(sub.width > top * 4);
      assertTrue(box(a.pixels, FACE).getCenterX() < sub.x);
      // A click near the left edge must restore the first frame's front width and leave no
      // face-coloured pixel.
      a.mouseDown(null, 5, H / 2);
      for (int i = 0; i < 60; i++)
         frame(a);
      assertEquals(top, box(a.pixels, SELECTED).width);
      assertEquals(0, count(a.pixels, FACE));
   }

   @Test public void aClickOnALinkShowsItInItsTargetTheNamedWindowOrTheSameWindow() throws Exception {
      // A target parameter wins over newwindowlinks; newwindowname names the window when no target
      // is given; with neither, _self is used.
      String[][] pages = {
         { "link00", "one.html", "target00", "side", "newwindowlinks", "yes" },
         { "link00", "one.html", "newwindowlinks", "yes", "newwindowname", "popup" },
         { "link00", "one.html" } };
      String[] targets = { "side", "popup", "_self" };
      for (int i = 0; i < pages.length; i++) {
         Host host = started(pages[i]);
         frame(host.applet);
         host.applet.mouseDown(null, W / 2, H / 2);
         // Links resolve against the codebase, not the page's folder.
         assertEquals(List.of(CODE_BASE + "one.html " + targets[i]), host.shown);
      }
   }

   @Test public void theStatusLineIsTheLinkOfTheItemInFront() throws Exception {
      // With the pointer still, item 0 is in front, so the status is its link.
      Host host = started("link00", "one.html", "item01", "NEWS");
      frame(host.applet);
      assertEquals(CODE_BASE + "one.html", host.status);
      BufferedImage shot = screen(host.applet);
      // Yellow textcolor pixels on the painted screen must all lie between rows 175 and 196,
      // around textbaseline 190.
      int text = 0;
      for (int y = 0; y < H; y++)
         for (int x = 0; x < W; x++)
            if ((shot.getRGB(x, y) & 0xFFFFFF) == 0xFFFF00) {
               assertTrue(y > 175 && y < 196);
               text++;
            }
      assertTrue(text > 20);
   }

   @Test public void fillStyleColourFadeAndImageMakeTheBackground() throws Exception {
      wheelmenu colour = open("framedelay", "200");
      // The started thread must paint over this white pixel with the fill colour.
      colour.pixels[0] = 0xFFFFFF;
      colour.start();
      await(() -> colour.pixels[0] == FILL);
      halt(colour);

      wheelmenu fade = open("fillstyle", "fade", "framedelay", "300");
      Arrays.fill(fade.pixels, 0xFFFFFF);
      fade.start();
      await(() -> fade.pixels[0] != 0xFFFFFF);
      // One frame over white gives 0x7F7F7F: each channel goes from 255 to 127.
      assertEquals(0x7F7F7F, fade.pixels[0]);
      halt(fade);

      image("back.png", "png", W, H, 0x123456);
      wheelmenu image = open("fillstyle", "image", "backgroundimage", "back.png",
         "framedelay", "200");
      image.start();
      // Both edges must show the image: 0x123456 on the left, 0x654321 on the right.
      await(() -> (image.pixels[0] & 0xFFFFFF) == 0x123456
         && (image.pixels[W - 1] & 0xFFFFFF) == (0x123456 ^ 0x777777));
   }

   @Test public void filterModesBlurSoftenOrLeaveTheFrame() throws Exception {
      int[] expected = { 0x204080, 0x5060BC, 0x90A0FF };
      for (int mode = 0; mode < 3; mode++) {
         wheelmenu a = open("filtermode", "" + mode);
         Arrays.fill(a.pixels, 0x8080FF);
         // The pixel at (1, 1) has all eight neighbours in the frame. Mode 0 must leave it at
         // 0x204080, and modes 1 and 2 must replace it with the listed values.
         a.pixels[W + 1] = 0x204080;
         a.s_filter();
         assertEquals(expected[mode], a.pixels[W + 1]);
      }
   }

   @Test public void texturedLettersAreDrawnFromTheImageAndItsDarkerCopies() throws Exception {
      image("tex.png", "png", 512, 256, 0xC0C0C0);
      // cfbits 1 and cbbits 2 must yield 0x606060 and 0x303030, the half and quarter of 0xC0C0C0,
      // beside the full colour, with no plain material colour left.
      int[] px = frame(open("textured", "yes", "textureimage", "tex.png", "cfbits", "1",
         "cbbits", "2", "item01", "MENU", "item07", "MENU"));
      for (int colour : new int[] { 0xC0C0C0, 0x606060, 0x303030 })
         assertTrue(count(px, p -> (p & 0xFFFFFF) == colour) > 50);
      assertEquals(0, count(px, SELECTED) + count(px, FACE) + count(px, SIDE));
   }

   @Test public void theGifImageIsDrawnAtImageXY() throws Exception {
      image("over.gif", "gif", 16, 8, 0x00FFFF);
      wheelmenu a = open("gifimage", "over.gif", "imagex", "20", "imagey", "30");
      frame(a);
      BufferedImage shot = screen(a);
      // The 16 x 8 image placed at (20, 30) is cyan only in its left half, so cyan spans x 20 to
      // 27 and y 30 to 37; the points checked lie just inside and just outside.
      assertEquals(0x00FFFF, shot.getRGB(20, 30) & 0xFFFFFF);
      assertEquals(0x00FFFF, shot.getRGB(27, 37) & 0xFFFFFF);
      assertNotEquals(0x00FFFF, shot.getRGB(19, 30) & 0xFFFFFF);
      assertNotEquals(0x00FFFF, shot.getRGB(27, 38) & 0xFFFFFF);

      // A GIF that plays once: when it has ended, paint draws its last frame and returns
      animation("once.gif", 0xFF00FF, 0x00FFFF);
      wheelmenu once = open("gifimage", "once.gif", "imagex", "20", "imagey", "30");
      once.CheckAniGIF(); // run()'s check: the GIF plays again, the applet watching
      once.gifLoaded = true; // its answer where the pixel source animates, which here it can't
      BufferedImage[] painted = new BufferedImage[1];
      // The first paint may take a frame that came before the end
      Thread paint = new Thread(() -> { screen(once); painted[0] = screen(once); });
      // Painting runs on its own thread, so a paint that never returns fails after 3 s instead of
      // hanging the test.
      paint.start();
      paint.join(3000);
      boolean waiting = paint.isAlive();
      paint.stop();
      assertFalse(waiting);
      assertEquals(0x00FFFF, painted[0].getRGB(20, 30) & 0xFFFFFF);
   }

   @Test public void framedOpensAWindowOfItsOwnHoldingTheApplet() throws Exception {
      wheelmenu a = open("framed", "yes", "framewidth", "240", "frameheight", "150",
         "framex", "50", "framey", "60", "frametitle", "Menu window", "framedelay", "200");
      // framed moves the applet into a Frame of its own.
      assertSame(a.frame, a.getParent());
      a.start();
      assertTrue(a.frame.isShowing());
      assertEquals("Menu window", a.frame.getTitle());
      assertEquals(new Point(50, 60), a.frame.getLocation());
      Insets in = a.frame.getInsets();
      assertEquals(new Dimension(240 + in.left + in.right, 150 + in.top + in.bottom),
         a.frame.getSize());
      // The pixel array follows the framed size, 240 × 150 = 36000 entries, not the host's 320 ×
      // 200.
      assertEquals(240 * 150, a.pixels.length);
   }

   @Test public void theFontsDifferInWidthAndFlatLettersLoseTheirDepth() throws Exception {
      // The same word MENU must be under four fifths as wide in font 1.
      int wide = box(frame(open("font", "0")), SELECTED).width;
      int narrow = box(frame(open("font", "1")), SELECTED).width;
      assertTrue(narrow < wide * 4 / 5);
      // Flat letters must leave under a third of the blue side pixels.
      int deep = count(frame(open("item01", "MENU", "item07", "MENU")), SIDE);
      int flat = count(frame(open("item01", "MENU", "item07", "MENU", "flatletters", "yes")), SIDE);
      assertTrue(flat * 3 < deep);
   }

   @Test public void stopEndsTheThreadAndHidesTheWindowDestroyLetsGo() throws Exception {
      image("over.gif", "gif", 8, 8, 0x00FFFF);
      wheelmenu a = open("framed", "yes", "framewidth", "240", "frameheight", "150", "framex", "0",
         "framey", "0", "gifimage", "over.gif", "imagex", "0", "imagey", "0", "framedelay", "200");
      a.start();
      Thread thread = a.animThread;
      await(() -> a.frameCount > 1);
      halt(a);
      thread.join(2000);
      assertFalse(thread.isAlive());
      assertFalse(a.frame.isVisible());
      // The notice window is shown first, so destroy() can be seen hiding it.
      Lware notice = a.popup;
      notice.show();
      a.destroy();
      assertNull(a.popup);
      assertFalse(notice.isVisible());
      // Private fields are read through reflection.
      for (String image : new String[] { "gifImage", "frameBuffer" }) {
         Field field = wheelmenu.class.getDeclaredField(image);
         field.setAccessible(true);
         assertNull(field.get(a));
      }
   }

   @Test public void aMissingImageLeavesTheAppletRunningAndTheStatusNamesIt() throws Exception {
      Host host = started("gifimage", "missing.gif", "imagex", "0", "imagey", "0");
      // The status names the missing file, while the letters are still drawn.
      assertEquals("missing.gif", host.status);
      assertTrue(count(frame(host.applet), SELECTED) > 100);
   }

   @Test public void outOfRangeSettingsAreClamped() throws Exception {
      image("tex.png", "png", 512, 256, 0xC0C0C0);
      wheelmenu high = open("threadpriority", "15", "gcinterval", "-5", "textured", "yes",
         "textureimage", "tex.png", "cfbits", "9", "cbbits", "8");
      // Thread priority 15 becomes 10 and 0 becomes 1, Java's priority range; gcinterval -5
      // becomes 0.
      assertEquals(10, high.threadPriority);
      assertEquals(0, high.gcInterval);
      // 0xC0 shifted right by 7 is 0x01, so both bit counts of 9 and 8 must end up acting as 7, if
      // counts shift as in the textured test.
      assertEquals(0x010101, high.texturePixelsB[0]);
      assertEquals(0x010101, high.texturePixelsC[0]);
      assertEquals(1, open("threadpriority", "0").threadPriority);
   }

   @Test public void missingOrNonNumericSteeringSettingsAndAMissingFrameDelayFallBackToTheirDefaults() throws Exception {
      for (String value : new String[] { null, "", "fast" }) {
         wheelmenu a = open("mousesensitivity", value, "scrollspeed", value, "pitchfactor", value);
         // Absent, empty and non-numeric values all give 0.5, 5 and 2.
         assertEquals(0.5f, a.mouseSensitivity, 0);
         assertEquals(5, a.scrollSpeed);
         assertEquals(2f, a.pitchFactor, 0);
      }
      assertEquals(0, open("framedelay", null).frameDelay);
      wheelmenu set = open("mousesensitivity", "250", "scrollspeed", "9", "pitchfactor", "3");
      // mousesensitivity is read in thousandths: 250 gives 0.25.
      assertEquals(0.25f, set.mouseSensitivity, 0);
      assertEquals(9, set.scrollSpeed);
      assertEquals(3f, set.pitchFactor, 0);
   }

   @Test public void charactersBelowATakeASpacesWidthAndNoLetter() throws Exception {
      int[] spaced = frame(open("item00", "I I")).clone();
      // The characters 1 and . must render the same as a space, pixel for pixel.
      for (String item : new String[] { "I1I", "I.I" })
         assertArrayEquals(spaced, frame(open("item00", item)));
      // The centred gap leaves the middle column free of selected colour, and the spaced word is
      // over 20 pixels wider than II.
      for (int y = 0; y < H; y++)
         assertFalse(SELECTED.test(spaced[y * W + W / 2]));
      int close = box(frame(open("item00", "II")), SELECTED).width;
      assertTrue(box(spaced, SELECTED).width > close + 20);
      assertEquals(W / 2, box(spaced, SELECTED).getCenterX(), 3);
   }
}
