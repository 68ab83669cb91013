import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class wheelmenu extends Applet implements Runnable, ImageObserver {
   // --- Frame production ---
   anfy producer;
   MemoryImageSource imageSource;
   boolean animated = false; // true when MemoryImageSource animation is available
   Lware popup;
   
   // Frame management
   int frameDelay; // Delay between frames in milliseconds

   long lastFrameTime; // Time of last frame for synchronization
   int frameCount; // Current frame number    
   long startTime;
   long elapsedTime;
   
   // Background clearing
   int fillColor; // RGB color for background clear
   Color textColor; // Color of the status text overlay
   
   // Windowed mode
   Frame frame; // AWT Frame for windowed mode
   boolean framed = false; // true if in AWT Frame mode
   boolean standalone = false;
   int frameWidth, frameHeight; // Frame dimensions
   
   // Threading
   Thread animThread;
   
   // Animated GIF overlay
   private Image gifImage;
   int imageX, imageY; // Position of the GIF overlay
   
   int gcCounter; // Counter for garbage collection
   String infoText;
   String titleText;
   int gcInterval; // Interval for garbage collection
   int threadPriority; // Thread priority (1-10)
   int sceneWidth;
   int sceneHeight;
   int viewWidth; // View width in pixels
   int viewHeight; // View height in pixels
   String statusText = decode(""); // Current status line text
   int textBaseline; // Y position for status text
   String backgroundPath; // Background image file
   
   // Texture
   int[] pixels; // Working pixel buffer
   boolean halfBright = false; // Fade the previous frame instead of clearing
   boolean hasBackground = false;
   
   // Double buffering
   Toolkit toolkit;
   private Image backBuffer;
   private Graphics scratchGraphicsA;
   private Graphics scratchGraphicsB;
   private Image frameBuffer;
   private Graphics frameGraphics;
   int pixelCount; // Total pixels (width * height)
   boolean frameReady = false;
   boolean gifLoaded = false;
   final String blankText = decode("");
   boolean offline = false;
   URL documentUrl;
   boolean newWindowLinks = false;
   boolean textured = false;
   
   // Animation
   int filterMode; // Post-processing filter mode
   int[] fillPixels;
   
   // Keys for the vertex and face counts in model files
   int xorKeyA = 1478;
   int xorKeyB = 1476;
   
   // Scanline state of triangle8_g_clip
   int triHeightTop;
   int triHeightFull;
   int triHeightBottom;
   int triSlopeTop;
   int triSlopeLong;
   int triSlopeBottom;
   int triShadeSlopeLong;
   int triAuxX;
   int triAuxY;
   int triAuxZ;
   int triLeftSlope;
   int triRightSlope;
   int triSplitX;
   int triSplitShade;
   int triShadeSlope;
   int triShadeStep;
   int triPixelShade;
   int triLeftX;
   int triRightX;
   int triShade;
   int triSpanWidth;
   int triSpanStart;
   int triSpanEnd;
   int triRowOffset;
   int triRow;
   int triMidRow;
   int triEndRow;
   int triClipRight;
   int triY0;
   int triY1;
   int triY2;
   int triSwap;
   
   // Face sorting
   int visibleFaceCount;
   int[] sortedFaceIds;
   int[] faceKeys;
   int[] faceIds;
   int[] depthBuckets;
   int clipMinZ;
   int clipMaxZ;
   
   // Triangle vertex data: x, y, u, v, light
   int[] triangleA = new int[6];
   int[] triangleB = new int[6];
   int[] triangleC = new int[6];
   
   // 256x256 textures
   int[] texturePixelsA = new int[65536];
   int[] texturePixelsB = new int[65536];
   int[] texturePixelsC = new int[65536];
   
   float[] cubeVerts = new float[24];
   
   // Objects
   int objectCount;
   float[][] vertices;
   float[][] normals;
   float[][] viewNormals;
   int[][] vertexLight;
   int[][] uvCoords;
   int[][] projected;
   byte[][] clipFlags;
   int[][] faces;
   int[] vertexCounts;
   int[] faceCounts;
   byte[] visibility;
   float[][] objectMatrices;
   float[][] worldMatrices;
   float[][] boundingBoxes;
   int[] parentIndices;
   int[] activeFlags;
   int[][] colorRamps;
   
   // Lights
   int lightCount;
   float[][] lightPositions;
   float[][] lightColors;
   float[][] lightMatrices;
   float[][] lightWorldMatrices;
   float[] lightIntensities;
   
   // Cameras
   int cameraCount;
   int activeCamera;
   float[][] cameraPositions;
   int[][] cameraParents;
   float[] viewMatrix = new float[12];
   float[] tempMatrix = new float[12];
   int[][] cameraPlanes;
   int[][] viewports;
   
   // Menu wheel state
   Frame cursorFrame;
   float mouseSensitivity;
   float baseYaw;
   float pitch;
   float yaw;
   float cameraDistance;
   float[] matrixTemp = new float[12];
   float[] scaleMatrix = new float[12];
   float maxPitch;
   float minPitch;
   int lastMenuDepth;
   int[] wheelOffsets;
   int scrollSpeed = 15;
   int scrollOffset;
   int scrollTarget;
   float scrollFriction = 0.5F;
   int activeItem;
   int activeWheel;
   int mouseX;
   float pitchFactor = 2.0F;
   int[] menuPath;
   int menuDepth;
   int[] charWidths;
   int[] narrowCharWidths = {0, 15, 15, 15, 15, 15, 15, 15, 15, 12, 15, 15, 15, 18, 15, 15, 15, 15, 15, 15, 12, 15, 15, 18, 15, 12, 15};
   int[] wideCharWidths = {0, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24};
   float[][][] menuFaces;
   int[][][] menuFaceIds;
   int[][] menuFaceCounts;
   URL[][] menuLinks;
   int[][] menuActions;
   String[][] menuTargets;
   int[] selectorBars;
   int[] wheelObjects;
   float[] textWidths;
   int menuCount = 8;
   int itemsPerMenu = 8;
   float radius;
   float diagRadius;
   float textHalfHeight;
   float diagTextRadius;
   float[] textScale;
   float menuRadius = 75.0F;
   float textDepth = 32.05F;
   float scaleBase = 75.0F;
   float textHeight = 12.5F;
   float degToRad = 0.017453292F;
   int spaceWidth = 25;
   float yawInput;
   float pitchInput;
   public static int flowMode;

   public boolean imageUpdate(
      Image image, int updateMask, int x, int y, int w, int h){
      // Animated GIF frame update callback
      // FRAMEBITS: another complete frame is available
      
      if (image == gifImage){
         if (updateMask == FRAMEBITS)
            // Set flag indicating frame ready for display
            frameReady = true;
         return true;
      }
      else
         return true;
   }

   public void destroy() {
      // Clean up applet resources
      
      // Hide and release popup
      if (popup != null)
         popup.hide();
      popup = null;
      
      // Flush and dispose images
      if (gifImage != null)
         gifImage.flush();
      gifImage = null;
      
      if (frameBuffer != null)
         frameBuffer.flush();
      frameBuffer = null;
      
      if (frameGraphics != null)
         frameGraphics.dispose();
      frameGraphics = null;
      
      System.gc();
   }


   public synchronized void prepaniframe() {
      // Draw the current frame of the animated GIF
      
      if (gifLoaded) {
         do {
            // Wait for the next GIF frame, unless the GIF has ended
            notifyAll();
            while (!frameReady && (checkImage(gifImage, this)
                  & (ALLBITS | ERROR | ABORT)) == 0) {
               Thread.yield();
               try { Thread.sleep(8L); } catch (InterruptedException ie) {}
            }
            frameReady = false;
         } while (false);
      }
      
      // Paint animation frame
      frameGraphics.drawImage(gifImage, imageX, imageY, this);
   }
   
   public synchronized boolean CheckAniGIF() {
      // Check whether the GIF delivers frames
      
      prepareImage(gifImage, this);
      
      if (animated) {
         for (int retries = 0; retries < 3; retries++) {
            notifyAll();
            Thread.yield();
            try { Thread.sleep(100L); } catch (InterruptedException ie) {}
         }
         return frameReady;
      }
      return false;
   }

   public final void paint(Graphics g) {
      // Render frame to screen once the frame buffer exists
      
      if (frameGraphics != null)
         doublebuf(g);
   }

   public final void update(Graphics g) {
      // Paint without clearing the background
      
      paint(g);
   }

   public final void doublebuf(Graphics g) {
      // Draw current backbuffer image and status text
      
      // Draw doublebuffered image on screen
      frameGraphics.drawImage(backBuffer, 0, 0, this);
      
      frameGraphics.setColor(textColor);
      frameGraphics.drawString(statusText, 0, textBaseline);
      
      // Paint GIF overlay into the framebuffer
      if (gifImage != null)
         prepaniframe();
      g.drawImage(frameBuffer, 0, 0, this);
      
   }
   
   public synchronized void waitsync() {
      Thread.yield();
      toolkit.sync();
      
      // Keep at least 10 ms between frames
      long now = 10L - (System.currentTimeMillis() - lastFrameTime);
      if (now > 0) {
         try { Thread.sleep(now); } catch (InterruptedException ie) {}
      }
      else {
         try { Thread.sleep(1L); } catch (InterruptedException ie) {}
      }
      lastFrameTime = System.currentTimeMillis();
      
      try { Thread.sleep(frameDelay); } catch (InterruptedException ie) {
      }
   }

   Image loadImageSafe(String filename) {
      // Image loading, retried once on a missing method
      
      try {
         return fetchImage(filename);
      } catch (NoSuchMethodError e) {
         return fetchImage(filename);
      }
   }

   synchronized Image fetchImage(String filename) {
      // Load an image, first as class resource, then through MediaTracker
      
      URL url = null;
      byte[] buffer = null;
      Image frame = null;
      InputStream stream = null;
      try { url = new URL(getDocumentBase(), filename); }
      catch (MalformedURLException e) {}
      
      try {
         // Stage 1: read the bytes as a class resource
         stream = getClass().getResourceAsStream(url.toString());
         if (stream != null) {
            ByteArrayOutputStream byteStream = 
               new ByteArrayOutputStream(1024);
            byte[] copybuffer = new byte[512];
            boolean streamComplete = false;
            try {
               while (!streamComplete){
                  int newbytes =
                     stream.read(copybuffer, 0, copybuffer.length);
                  if (newbytes != -1) {
                     byteStream.write(copybuffer, 0, newbytes);
                     byteStream.flush();
                  }
                  else
                     streamComplete = true;
               }
               buffer = byteStream.toByteArray();
               byteStream.close();
               stream.close();
            } catch (IOException e) {
               buffer = null;
            }
            System.gc();
            if (buffer != null) {
               frame = getToolkit().createImage(buffer);
               prepareImage(frame, this);
            }
         }
      }
      catch (NoSuchMethodError e) {
      }
      catch (SecurityException se) {
         // Not allowed to read resources
      }
      
      if (frame == null) {
         
         // Fallback: MediaTracker
         //
         
         int retries = 0;
         while (retries < 5) {
            try {
               MediaTracker tracker = null;
               // Alternate loading methods
               if (retries % 2 == 0)
                  frame = Toolkit.getDefaultToolkit().getImage(url);
               else
                  frame = getImage(url);
               retries++;
               tracker = new MediaTracker(this);
               notifyAll();
               Thread.currentThread().yield();
               try{
                  tracker.addImage(frame, 0);
                  tracker.waitForID(0);
               }
               catch (InterruptedException ie) {
                  frame = null;
               }
               if (tracker.isErrorID(0)) {
                  frame = null;
                  continue;
               }
               retries = 6; // Loaded frame.
            }
            catch (NullPointerException npe) {
               System.gc();
            }
         }
      }
         
      if (frame == null) {
         // Failed to load: report it for a while
         for (int retries = 0; retries < 25; retries++) {
            showStatus(new StringBuffer(decode("")).append(filename)
               .append(decode("")).toString());
            try {
               Thread.currentThread();
               Thread.sleep(250);
            } catch (InterruptedException ie) {
            }
         }
         return frame;
      }
      
      // Got frame, now wait until ready.
      while (frame.getWidth(this) < 0) {
         notifyAll();
         Thread.currentThread().yield();
         try {
            Thread.currentThread();
            Thread.sleep(100);
         } catch (InterruptedException ie) {
         }
      }
      
      return frame;
   }

   public synchronized void start() {
      // Called when applet initially starts or returns
      // from having stopped. Start animation thread.
      
      if (animThread == null) {
         if (framed) {
            fitFrame();
            frame.show();
         }
         animThread = new Thread(this);
         animThread.start();
      }
   }
   
   public synchronized void stop() {
      // Halt applet until instructed to restart.
      
      // Kill thread
      if (animThread != null && animThread.isAlive())
         animThread.stop();
      if (framed){
         frame.hide();
      }
      animThread = null;
   }
   
   private final void idleLoop() {
      // Never returns: keeps showing a status message
      while (true) {
         showStatus(decode(""));
         try {
            Thread.sleep(500);
         } catch (InterruptedException ie) {
         }
      }
   }

   byte ringIndex(int index, int insertPoint, int samples, int buflen) {
      // Helper to wrap circular buffer index to valid range
      
      int lim = 0;
      if ((lim = index - insertPoint) < samples)
         lim = buflen - (samples - lim - 1);
      return (byte)lim;
   }

   public void init() {
      // Initialize applet - load images, build menus, prepare textures
      
      setLayout(null);
      addNotify();
      
      toolkit = getToolkit();
      String licenseKey = getParameter(decode(""));
      // Without a valid key the applet stalls in idleLoop()
      if (licenseKey == null)
         idleLoop();
      else if (!licenseKey.startsWith(decode("")))
         idleLoop();
      popup = new Lware(this, decode(""));
      popup.hide();
      
      String modNm;
      try {
         modNm = getDocumentBase().getProtocol();
      } catch (SecurityException e) {
         modNm = decode("");
      }
      String domainNm;
      try {
         domainNm = getDocumentBase().getHost();
      } catch (SecurityException e) {
         domainNm = "";
      }
      domainNm.toLowerCase();
      modNm.toLowerCase();
      String targetNm;
      if (modNm.equals(decode("")) || domainNm.length() < 1
            || domainNm.startsWith(decode(""))
            || domainNm.equals(decode(""))) {
         offline = true;
         targetNm = getParameter(decode("\u001bG2ac\u001bF*af\u001cL.e"));
      } else {
         if (domainNm.startsWith(decode("")))
            domainNm = domainNm.substring(4);
         int domainLen = domainNm.length();
         if (domainLen > 0) {
            char[] domainChars = new char[domainLen];
            domainNm.getChars(0, domainLen, domainChars, 0);
            // Every fifth character: '0' becomes '1'
            for (int ix = 0; ix < domainLen; ix += 5)
               if (domainChars[ix] == '0')
                  domainChars[ix] = '1';
            domainNm = new String(domainChars);
         }
         String hostList = getParameter(decode(""));
         if (hostList != null) {
            if (hostList.length() > 5) {
               hostList.toLowerCase();
               // Entries are separated by '+'
               int hostCount = 1;
               try {
                  for (int hostIx = 0; hostIx < hostList.length(); 
                           hostIx++)
                  if (hostList.charAt(hostIx) == '+')
                     hostCount++;
               } catch (StringIndexOutOfBoundsException siob) {
               }
               int[] hostEnds = new int[hostCount];
               if (hostCount == 1)
                  hostEnds[0] = hostList.length();
               else {
                  int delimPos = 0;
                  try {
                     for (int hostIx = 0; hostIx < hostList.length(); 
                              hostIx++)
                     if (hostList.charAt(hostIx) == '+') {
                        hostEnds[delimPos] = hostIx;
                        delimPos++;
                     }
                  } catch (StringIndexOutOfBoundsException siob) {
                  }
                  hostEnds[delimPos] = hostList.length();
               }
               String[] hostNames = new String[hostCount];
               int hostStart = 0;
               for (int hostIx = 0; hostIx < hostCount; 
                        hostIx++){
                  try {
                     hostNames[hostIx] = hostList.substring(
                        hostStart, hostEnds[hostIx]);
                  } catch (StringIndexOutOfBoundsException siob) {
                  }
                  hostStart = hostEnds[hostIx] + 1;
               }
               for (int hostIx = 0; hostIx < hostCount;
                        hostIx++)         
                  if (domainNm.equals(popup.dr(
                           hostNames[hostIx], 0, offline)))
                     offline = true;
            }
            targetNm = getParameter(decode("\u001bG2ac\u001bF*af\u001cL.e"));
         } else {
            targetNm = getParameter(decode("\u001bG2ac\u001bF*af\u001cL.e"));
         }
      }
      if (targetNm.equalsIgnoreCase(decode("\u000cG6")))
         newWindowLinks = true;
      String framedParam = getParameter(decode("\u0013P${o\u0011"));
      if (framedParam == null)
         framedParam = decode("");
      if (framedParam.equalsIgnoreCase(decode("\u000cG6"))) {
         framed = true;
         frameWidth = Integer.valueOf(getParameter(decode("\u0013P${o\u0002K!bb")))
            .intValue();
         frameHeight = Integer.valueOf(getParameter(decode("\u0013P${o\u001dG,qb\u0001")))
            .intValue();
         String standaloneParam = getParameter(decode(""));
         if (standaloneParam == null)
            standaloneParam = decode("");
         if (standaloneParam.equalsIgnoreCase(decode("")))
            standalone = true;
         viewWidth = frameWidth;
         viewHeight = frameHeight;
      } else {
         framed = false;
         viewWidth = size().width;
         viewHeight = size().height;
      }
      sceneWidth = viewWidth;
      sceneHeight = viewHeight; // Convenience copy.
      
      // Image loading
      
      String gifName = getParameter(decode("\u0012K#\u007fg\u0014E\u0020"));
      if (gifName != null && !gifName.equalsIgnoreCase(decode(""))) {
         
         gifImage = loadImageSafe(gifName);
         if (gifImage != null) {
            String xp = getParameter(decode("\u001cO$qo\r"));
            if (xp == null)
               xp = "";
            imageX = Integer.valueOf(xp).intValue();
            String yp = getParameter(decode("\u001cO$qo\u000c"));
            if (yp == null)
               yp = "";
            imageY = Integer.valueOf(yp).intValue();
         }
      }
      
      pixelCount = sceneWidth * sceneHeight;
      pixels = new int[pixelCount];
      
      for (int i = 0; i < pixelCount; i++)
         pixels[i] = 0;
      try {
         createPixelSource();
      } catch (NoSuchMethodError e) {
         createPixelSource();
      }
     
      // Standard double buffering.
      frameBuffer = createImage(viewWidth, viewHeight);
      frameGraphics = frameBuffer.getGraphics();
      
      /*** Initial Parameters ***************************************/
      
      String frameDelayParam = getParameter(decode("\u0013P${o\u0011G)ws"));
      if (frameDelayParam == null)
         frameDelayParam = decode("E");
      frameDelay = Integer.valueOf(frameDelayParam).intValue();
      
      gcInterval = Integer.valueOf(getParameter(decode("\u0012A,x~\u0010P3wf")))
         .intValue();
      threadPriority = Integer.valueOf(getParameter(decode("\u0001J7sk\u0011R7\u007fe\u0007K1o")))
         .intValue();
      if (gcInterval < 0)
         gcInterval = 0;
      
      // Rangecheck priority value
      if (threadPriority > 10)
         threadPriority = 10;
      if (threadPriority < 1)
         threadPriority = 1;
      
      // Blur filter mode: 0=none, 1=normal, 2=soft
      filterMode = Integer.valueOf(getParameter(decode("\u0013K)bo\u0007O*ro")))
            .intValue();
      textBaseline = Integer.valueOf(getParameter(decode("\u0001G=bh\u0014Q\u0020zc\u001bG")))
         .intValue();
      
      // Find the enclosing Frame and set its cursor
      Container c;
      for (c = getParent(); !(c instanceof Frame); c = c.getParent());
      cursorFrame = (Frame)c;
      cursorFrame.setCursor(Frame.WAIT_CURSOR);
    
      // Retrieve text color as 24-bit color for status bar
      textColor = new Color(
         Integer.valueOf(
            getParameter(decode("\u0001G=bi\u001aN*d")),
            16).intValue());
      
      // Texture mapping on or off
      textured = getParameter(decode("\u0001G=b\u007f\u0007G!"))
            .equals(decode("\u000cG6"));
            
      String fillStyle = getParameter(decode("\u0013K)zy\u0001[)s"));
      if (fillStyle.equals(decode("\u0016M)yx"))) {
         // Solid color
         fillColor = Integer.valueOf(getParameter(decode("\u0013K)zi\u001aN*d")),
               16).intValue();
      } else if (fillStyle.equals(decode("\u0013C!s"))) {
         // Fade the previous frame
         halfBright = true;
      } else if (fillStyle.equals(decode("\u001cO$qo"))) {
         // Background image
         backgroundPath = getParameter(decode("\u0017C&}m\u0007M0xn\u001cO$qo"));
         hasBackground = true;
      }
      
      fillPixels = new int[pixelCount];
      
      if (!hasBackground) {
         // No background image - fill with solid color
         for (int i = 0; i < pixelCount; i++)
            fillPixels[i] = fillColor;
      } else {
         Image backgroundImage = loadImageSafe(backgroundPath);
         if (backgroundImage != null)
            grabPixels(backgroundImage, 0, 0,
               viewWidth, viewHeight, fillPixels, 0, viewWidth);
      }
      
      if (textured) {
         Image textureImage = loadImageSafe(getParameter(decode("\u0001G=b\u007f\u0007G,{k\u0012G")));
         // Texture conversion bit masks.
         int cfbits = Integer.valueOf(getParameter(decode("\u0016D'\u007f~\u0006")))
            .intValue();
         int cbbits = Integer.valueOf(getParameter(decode("\u0016@'\u007f~\u0006")))
            .intValue();
         if (cfbits > 7)
            cfbits = 7;
         int cfbitsMask = 0xFF >>> cfbits;
         cfbitsMask = cfbitsMask << cfbits;
         cfbitsMask = cfbitsMask << 16 | cfbitsMask << 8 | cfbitsMask;
         if (cbbits > 7)
            cbbits = 7;
         int cbbitsMask = 0xFF >>> cbbits;
         cbbitsMask = cbbitsMask << cbbits;
         cbbitsMask = cbbitsMask << 16 | cbbitsMask << 8 | cbbitsMask;
         if (textureImage != null) {
            // Derive two darker copies of the texture
            grabPixels(textureImage, 0, 0, 256, 256,
               texturePixelsA, 0, 256);
            for (int i =0; i < texturePixelsA.length; i++)
               texturePixelsB[i] = (texturePixelsA[i] & cfbitsMask) >>> cfbits;
            
            for (int i =0; i < texturePixelsA.length; i++)
               texturePixelsC[i] = (texturePixelsA[i] & cbbitsMask) >>> cbbits;
         }
      }
      
      objectCount = 0;
      lightCount = 0;
      cameraCount = 0;
      colorRamps = new int[3][];
      colorRamps[0] = new int[256];
      colorRamps[1] = new int[256];
      colorRamps[2] = new int[256];

      try { object_initialize(); }
      catch (IOException e) {
         System.out.println(decode(""));
         stop();
         throw new RuntimeException(e);
      }
      

      initialize_sort(0, 512);
      animate_init();
   
      
      if (!textured) {
         /// Initialize gouraud color ramps
            int csr, csg, csb;
            
            int con = Integer.valueOf(getParameter(decode("\u0006K!si\u001aN*d")), 16)
               .intValue();

            csr = con >> 16 & 0xFF;
            csg = con >> 8  & 0xFF;
            csb = con       & 0xFF;
            for (int i = 0; i < 256; i++)
               colorRamps[0][i] = (csr * i / 255) << 16
            | (csg * i / 255) << 8
            | (csb * i / 255);

            con = Integer.valueOf(getParameter(decode("\u0013C&si\u001aN*d")), 16)
                  .intValue();

            csr = con >> 16 & 0xFF;
            csg = con >> 8  & 0xFF;
            csb = con       & 0xFF;
            for (int i = 0; i < 256; i++)
               colorRamps[1][i] = (csr * i / 255) << 16 
               | (csg * i / 255) << 8
               | (csb * i / 255);

            con = Integer.valueOf(getParameter(decode("\u0006G)si\u0001G!ue\u0019M7")), 16)
                  .intValue();

            csr = con >> 16 & 0xFF;
            csg = con >> 8  & 0xFF;
            csb = con       & 0xFF;
            for (int i = 0; i < 256; i++)
               colorRamps[2][i] = (csr * i / 255) << 16
                  | (csg * i / 255) << 8
                  | (csb * i / 255);
      
      }
      
      /// Create the window for framed mode
      if (framed) {
         frame = new Frame(getParameter(decode("\u0013P${o\u0001K1zo")));
         frame.add(decode("6G+bo\u0007"), this);
      }
      
      System.gc();
   }

   final void createPixelSource() {
      // Create rendering engine's pixel source
      
      imageSource = new MemoryImageSource(sceneWidth, sceneHeight,
         new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF),
         pixels, 0, sceneWidth);

      String strVendor = "";
      try { strVendor = System.getProperty(decode("\u001fC3w$\u0003G+re\u0007"));
      } catch (SecurityException se) {
         strVendor = decode("");
      }

      if (!strVendor.startsWith(decode(""))) {
         do { 
            try {
               imageSource.setAnimated(true);
               imageSource.setFullBufferUpdates(true);
               // Activate source as frame source        
               backBuffer = createImage(imageSource);
               imageSource.newPixels();
               animated = true;
            } catch (NoSuchMethodError nse) {
               // Animation failed; drop back to old API              
               animated = false;
               
            } 
         } while (false);
      } 
      
      // Without animation support, fall back to the anfy producer
      if (!animated){
         imageSource = null;
         
         producer = new anfy(sceneWidth, 
            sceneHeight,
            new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF), 
               pixels, 0, sceneWidth);
         
         backBuffer = createImage(producer);
      } 
   }

   void fitFrame() {
      // Resize frame to the configured size and move it
      
      Insets insets = frame.insets();
      frame.setResizable(true);
      frame.resize(frameWidth + insets.left + insets.right,
         frameHeight  + insets.bottom + insets.top);
      frame.repaint();
      frame.validate();
      frame.setResizable(false);
      frame.move(Integer.valueOf(getParameter(decode("\u0013P${o\r"))).intValue(),
         Integer.valueOf(getParameter(decode("\u0013P${o\u000c"))).intValue());
   }

   public void run() {
      // Main animation loop
      
      if (framed)
         fitFrame();
      
      // Apply the configured thread priority
      do { 
         Thread.currentThread().setPriority(threadPriority);
      } while (false); 
      frameCount = 0; // Start at frame 0
      
      Graphics dispG = getGraphics();
      if (gifImage != null && !gifLoaded) {
         gifLoaded = CheckAniGIF();
      }
      System.gc();
      
      popup.dr(decode(""), 1, offline);
      
      while (animThread != null) {
         frameCount++;
         
         // Start with background frame, then render the display
         
         if (halfBright){
            // Fade the previous frame
            for (int i = 0; i < pixelCount; i++){  
               pixels[i] = 
                  (pixels[i] & 0xFEFEFE) >> 1;
            }
         } else {
            System.arraycopy(fillPixels, 0, pixels, 0, pixelCount);
         }
         
         animate();
         handle_objects();
         render_objects();

         s_filter();
         
         // Periodic garbage collection every gcInterval frames
         if ( ++gcCounter == gcInterval) {
            System.gc();
            gcCounter = 0;
         }
         
         // Update the backbuffer image from the pixel array
         try { producefixed(); } catch (NoSuchMethodError e) {
         }
   
         // Copy the backbuffer to the screen, update status bar and animated GIF
         doublebuf(dispG);
      
         // Sync to display and wait until next frame is ready
         waitsync();
      }
   }

   public final void producefixed() {
      // Update pixel source with new frame data
      
      try {
         if (animated)
            imageSource.newPixels();
         else 
            producer.startProduction(producer.getConsumer());
      }
      catch (NoSuchMethodError e) {}
   }

   public void s_filter() {
      // Post-processing blur filter (normal or soft blend)
      int[] p = pixels;
      int q = sceneWidth + 1;
      
      if (filterMode == 1) {
         // Mode one: Simple 5-point blur
         //
         for (int i = 1; i < sceneHeight - 1; i++) {
            for (int j = 1; j < sceneWidth  - 1; j++) {
               p[q] =
                  ((p[q]              & 0xFEFEFE) >> 1) +
                  ((p[q + 1]          & 0xF8F8F8) >> 3) +
                  ((p[q - 1]          & 0xF8F8F8) >> 3) +
                  ((p[q + sceneWidth] & 0xF8F8F8) >> 3) +
                  ((p[q - sceneWidth] & 0xF8F8F8) >> 3);
               q++;
            }
            q += 2;
         }
      } else if (filterMode == 2) {
         // Mode two: Soft blend
         //
         for (int i = 1; i < sceneHeight - 1; i++) {
            for (int j = 1; j < sceneWidth  - 1; j++) {
               int r, g, b;
               int p1 = (p[q] & 0xFEFEFE) >> 1;
               int p2 = ((p[q + 1]          & 0xF8F8F8) >> 2)
                  + ((p[q - 1]          & 0xF8F8F8) >> 2)
                  + ((p[q + sceneWidth] & 0xF8F8F8) >> 2)
                  + ((p[q - sceneWidth] & 0xF8F8F8) >> 2);
               if (((r = (p1 & 0xFF0000) + (p2 & 0xFF0000))) > 0xFF0000)
                  r = 0xFF0000;
               if (((g = (p1 & 0xFF00) + (p2 & 0xFF00))) > 0xFF00)
                  g = 0xFF00;
               if (((b = (p1 & 0xFF) + ( p2 & 0xFF))) > 0xFF)
                  b = 0xFF;
               p[q] = r | g | b;
               q++;
            }
            q += 2;
         }
      }      
   }

   public void handle_objects(){
      // Update object transformations and project to screen
      
      concatenate_objects();
      concatenate_lights();
      setup_camera();
      concatenate_camera();
    
      visibleFaceCount = 0;
      
      for (int i = 0; i < objectCount; i++) {
         if (activeFlags[i] != 0) {
            frustum_object(i);
            
            if (visibility[i] != 2) {
               project_obj(i);
               visibleFaceCount +=
            faces_visibility(i, visibleFaceCount,
               faceIds, faceKeys);
               calc_gouraud(i);
            }
         }
      }
   }

   public void render_objects() {
      // Sort faces by depth and draw to framebuffer
         
      sort_z(faceIds, faceKeys, visibleFaceCount,
             sortedFaceIds, depthBuckets);
      
      /// Highlight the selected item
      
      promoteFlags();
      

      render_faces(sortedFaceIds, visibleFaceCount, cameraPlanes[activeCamera]);

      /// Restore flags
      restoreFlags();
   }

   public int add_copy(int base) {
      // Copy existing object geometry to new instance
      
      int tempVertexCount;
      int tempFaceCount;
      int newObject = 
          add_object(tempVertexCount = vertexCounts[base], tempFaceCount = faceCounts[base]);
      
      System.arraycopy(vertices[base], 0, vertices[newObject], 0, tempVertexCount * 4);
      System.arraycopy(normals[base], 0, normals[newObject], 0, tempVertexCount * 4);
      System.arraycopy(faces[base], 0, faces[newObject], 0, tempFaceCount * 4);
      // Recenter the copy and generate its UVs
      calc_bounding(newObject);
      
      return newObject;
   }

   public int add_object(int vertcount, int facecount) {
      // Allocate new mesh object with specified vertex/face count
      // Note: Vertex components include [x,y,z,padding] = 4 floats
      
 
      if (objectCount == 0) {
         vertices = new float[1][];
         normals = new float[1][];
         faces = new int[1][];
         vertexCounts = new int[1];
         faceCounts = new int[1];
         viewNormals = new float[1][];
         vertexLight = new int[1][];
         projected = new int[1][];
         uvCoords = new int[1][];
         
         objectMatrices = new float[1][];
         worldMatrices = new float[1][];
         boundingBoxes = new float[1][];
         clipFlags = new byte[ 1][];
         visibility = new byte[1];
         parentIndices = new int[1];
         activeFlags = new int[1];
         objectCount++;
      }
      else
      {
         float temp_vert[][] = vertices;
         float temp_norm[][] = normals;
         float temp_viw_norm[][] = viewNormals;
         int temp_faces[][] = faces;
         int temp_verc[] = vertexCounts;
         int temp_facec[] = faceCounts;
         int temp_poi[][] = projected;
         int temp_vli[][] = vertexLight;
         int temp_uvi[][] = uvCoords;
         float   temp_m[][] = objectMatrices;
         float   temp_wm[][] = worldMatrices;
         float   temp_b[][] = boundingBoxes;
         byte   temp_clf[][] = clipFlags;
         byte   temp_vb[]  = visibility;
         int     temp_pi[] = parentIndices;
         int     temp_af[] = activeFlags;
         
         vertices = new float[objectCount + 1][];
         System.arraycopy(temp_vert, 0, vertices, 0, objectCount);
         normals = new float[objectCount + 1][];
         System.arraycopy(temp_norm, 0, normals, 0, objectCount);
         viewNormals = new float[objectCount + 1][];
         System.arraycopy(temp_viw_norm, 0, viewNormals, 0, objectCount);
         faces = new int[objectCount + 1][];
         System.arraycopy(temp_faces, 0, faces, 0, objectCount);
         vertexCounts = new int[objectCount + 1];
         System.arraycopy(temp_verc, 0, vertexCounts, 0, objectCount);
         faceCounts = new int[objectCount + 1];
         System.arraycopy(temp_facec, 0, faceCounts, 0, objectCount);
         vertexLight = new int[objectCount + 1][];
         System.arraycopy(temp_vli, 0, vertexLight, 0, objectCount);
         uvCoords = new int[objectCount + 1][];
         System.arraycopy(temp_uvi, 0, uvCoords, 0, objectCount);
         projected = new int[objectCount + 1][];
         System.arraycopy(temp_poi, 0, projected, 0, objectCount);
         objectMatrices = new float[objectCount + 1][];
         System.arraycopy(temp_m, 0, objectMatrices, 0, objectCount);
         worldMatrices = new float[objectCount + 1][];
         System.arraycopy(temp_wm, 0, worldMatrices, 0, objectCount);
         boundingBoxes = new float[objectCount + 1][];
         System.arraycopy(temp_b, 0, boundingBoxes, 0, objectCount);
         clipFlags = new byte[objectCount + 1][];
         System.arraycopy(temp_clf, 0, clipFlags, 0, objectCount);
         visibility = new byte[objectCount + 1];
         System.arraycopy(temp_vb, 0, visibility, 0, objectCount);
         parentIndices = new int[objectCount + 1];
         System.arraycopy(temp_pi, 0, parentIndices, 0, objectCount);
         activeFlags = new int[objectCount + 1];
         System.arraycopy(temp_af, 0, activeFlags, 0, objectCount);
         objectCount++;
      }
      
      // Initialize vertex coordinates
      this.vertices[objectCount - 1] = new float[vertcount * 4];
      
      // Initialize projected screen coordinates
      this.projected[objectCount - 1] = new int[vertcount * 4];
      
      // Initialize object-space normals
      this.normals[objectCount - 1] = new float[vertcount * 4];
      
      // Initialize camera-space normals
      this.viewNormals[objectCount - 1] = new float[vertcount * 4];
      
      // Initialize per-vertex lighting
      this.vertexLight[objectCount - 1] = new int[vertcount];
      
      // Initialize texture UVs
      this.uvCoords[objectCount - 1] = new int[vertcount * 2];
      
      // Initialize face indices
      this.faces[objectCount - 1] = new int[facecount * 4];
      
      this.vertexCounts[objectCount - 1] = vertcount;
      this.faceCounts[objectCount - 1] = facecount;
      
      // Local object matrices
      this.objectMatrices[objectCount - 1] = new float[12];
      // World matrices
      this.worldMatrices[objectCount - 1] = new float[12];
      // Bounding boxes
      this.boundingBoxes[objectCount - 1] = new float[6];
      this.clipFlags[objectCount - 1] = new byte[vertcount];     
      this.visibility[objectCount - 1] = 1;
      this.parentIndices[objectCount - 1] = -1;
      this.activeFlags[objectCount - 1] = 1;
      
      return objectCount - 1;
   }

   public void set_object_matrix(int obj_int, float[] mat) {
      // Store transformation matrix for object
      
      System.arraycopy(mat, 0, objectMatrices[obj_int], 0, 12);
   }
   
   public void set_light_matrix(int obj_int, float[] mat) {
      // Store transformation matrix for light source
      
      System.arraycopy(mat, 0, lightMatrices[obj_int], 0, 12);
   }

   public void rotate_matrix(float[] mat, float angleX_inRadians,
   float angleY_inRadians, float angleZ_inRadians,
   float translateX, float translateY, float translateZ) {
      // Build 4x3 transformation matrix from rotation angles and translation
      
      float ca, sa, cb, sb, cc, sc;
      
      sa = (float)Math.sin(angleX_inRadians);
      ca = (float)Math.cos(angleX_inRadians);
      sb = (float)Math.sin(angleY_inRadians);
      cb = (float)Math.cos(angleY_inRadians);
      sc = (float)Math.sin(angleZ_inRadians);
      cc = (float)Math.cos(angleZ_inRadians);
      
      float sasc = sa * sc;
      float sacc = sa * cc;
      mat[0] = cb * cc + sasc * sb;
      mat[3] = sacc * sb - sc * cb;
      mat[6] = sb * ca;
      mat[1] = sc * ca;
      mat[4] = ca * cc;
      mat[7] = -sa;
      mat[2] = sasc * cb - sb * cc;
      mat[5] = sb * sc + sacc * cb;
      mat[8] = ca * cb;
      
      mat[9] = translateX;
      mat[10] = translateY;
      mat[11] = translateZ;
   }
   
   public void scale_matrix(float[] mat, float scale_x, float scale_y, float scale_z)
   {
      // Create scaling matrix (non-uniform scale support)
      
      mat[0] = scale_x; mat[1] = 0.0f;    mat[2] = 0.0f;    mat[3] = 0.0f;
      mat[4] = scale_y; mat[5] = 0.0f;    mat[6] = 0.0f;    mat[7] = 0.0f;
      mat[8] = scale_z; mat[9] = 0.0f;    mat[10] = 0.0f;   mat[11] = 0.0f;
   }
   
   public void concatenate_objects() {
      // Compose local+parent matrices  
      
      for (int i = 0; i < objectCount; i++) {
         int p = i;
         System.arraycopy(objectMatrices[i], 0, worldMatrices[i], 0, 12);
         
         while (parentIndices[p] != -1) {
            concatenate_matrix(worldMatrices[i], 
               objectMatrices[parentIndices[p]]);
            p = parentIndices[p];
         }
      }
   }
   
   public void concatenate_lights() {
      // Update light world matrices
      
      for (int lightInt = 0; lightInt < lightCount; lightInt++) {
         System.arraycopy(lightMatrices[lightInt], 0, 
            lightWorldMatrices[lightInt], 0, 12);
      }
   }

   public void project_obj(int obj_int) {
      // 3D to 2D projection with perspective matrix transformation
      
      float[] vert = vertices[obj_int];
      int[] poi = projected[obj_int];
      byte[] clip = clipFlags[obj_int];
      float[] norms = normals[obj_int];
      float[] vnorms = viewNormals[obj_int];
      int vcount = vertexCounts[obj_int];
      float[] matr = worldMatrices[obj_int];
      
      int vw = viewports[activeCamera][0];
      int vh = viewports[activeCamera][1];
      
      float scale_x = vw / 320.0f;
      float scale_y = -vh / 200.0f;
      
      float ViewCenterX = vw / 2;
      float ViewCenterY = vh / 2;
      float minz = clipMinZ + 1;
      float maxz = clipMaxZ - 1;
      
      float m1 = matr[0];
      float m2 = matr[1];
      float m3 = matr[2];
      float m4 = matr[3];
      float m5 = matr[4];
      float m6 = matr[5];
      float m7 = matr[6];
      float m8 = matr[7];
      float m9 = matr[8];
      float m10 = matr[9];
      float m11 = matr[10];
      float m12 = matr[11];
      
      // Vertex components: [x, y, z, padding]
      // Skip padding via i+=4 pattern
      for (int i = 0, v = 0; i < vcount; i++, v += 4) {
         int flags = 0;
         int vx, vy, vz;
         
         float x, y, z, wx, wy, wz;
         float zp;
         
         x = vert[v];
         y = vert[v + 1];
         z = vert[v + 2];
         
         wx = x * m1 + y * m4 + z * m7 + m10;
         wy = x * m2 + y * m5 + z * m8 + m11;
         wz = x * m3 + y * m6 + z * m9 + m12;
         
         zp = 256.0f / wz;
         wx = wx * zp * scale_x;
         wy = wy * zp * scale_y;
         
         vx = (int)((wx + ViewCenterX) * 65536f);
         vy = (int)((wy + ViewCenterY) * 65536f);
         vz = (int)wz;
         
         poi[v]     = vx; // x
         poi[v + 1] = vy; // y
         poi[v + 2] = vz; // z
         
         x = norms[v];
         y = norms[v + 1];
         z = norms[v + 2];
         
         vnorms[v]     = x * m1 + y * m4 + z * m7;
         vnorms[v + 1] = x * m2 + y * m5 + z * m8;
         vnorms[v + 2] = x * m3 + y * m6 + z * m9;
         
         // Outcodes against the screen edges and z range
         if (wx < -ViewCenterX) {
            flags = flags | 1;
         }
         if (wx > ViewCenterX) {
            flags = flags | 2;
         }
         if (wy < -ViewCenterY) {
            flags = flags | 4;
         }
         if (wy > ViewCenterY){
            flags = flags | 8;            
         }
         if (wz < minz){
            flags = flags | 16;
         }
         if (wz > maxz) {
            flags = flags | 32;
         }
         
         clip[i] = (byte)flags;
      }
   }

   public void frustum_object(int obj_int) 
   {
      // Test object bounding box against frustum planes
      
      float[] box = boundingBoxes[obj_int];
      float[] pt = cubeVerts;
      
      int vw, vh;
      vw = viewports[activeCamera][0];
      vh = viewports[activeCamera][1];
      
      float scale_x = vw / 320.0f;
      float scale_y = -vh / 200.0f;
      
      float ViewCenterX = vw / 2;
      float ViewCenterY = vh / 2;
      float minz = clipMinZ + 1;
      float maxz = clipMaxZ - 1;
      
      float m1 = worldMatrices[obj_int][0];
      float m2 = worldMatrices[obj_int][1];
      float m3 = worldMatrices[obj_int][2];
      float m4 = worldMatrices[obj_int][3];
      float m5 = worldMatrices[obj_int][4];
      float m6 = worldMatrices[obj_int][5];
      float m7 = worldMatrices[obj_int][6];
      float m8 = worldMatrices[obj_int][7];
      float m9 = worldMatrices[obj_int][8];
      float m10 = worldMatrices[obj_int][9];
      float m11 = worldMatrices[obj_int][10];
      float m12 = worldMatrices[obj_int][11];
      
      float wx1, wy1, wz1, wx2, wy2, wz2;
      
      wx1 = box[0];
      wy1 = box[1];
      wz1 = box[2];
      wx2 = box[3];
      wy2 = box[4];
      wz2 = box[5];
      
      pt[0] = wx1;
      pt[1] = wy1;
      pt[2] = wz1;
      
      pt[3] = -wx1;
      pt[4] = wy1;
      pt[5] = wz1;
      
      pt[6] = -wx1;
      pt[7] = -wy1;
      pt[8] = wz1;
      
      pt[9] = wx1;
      pt[10] = -wy1;
      pt[11] = wz1;
      pt[12] = wx2;
      pt[13] = wy2;
      pt[14] = wz2;
      
      pt[15] = -wx2;
      pt[16] = wy2;
      pt[17] = wz2;
      pt[18] = -wx2;
      pt[19] = -wy2;
      pt[20] = wz2;
      
      pt[21] = wx2;
      pt[22] = -wy2;
      pt[23] = wz2;
      
      int flags;
      int global_or_flags = 0;
      int global_and_flags = 0xFFFFFFFF;
      int p = 0;
      
      for (int i = 0; i < 8; i++) {
         float zp;
         
         flags = 0;
         
         wx1 = pt[p++];
         wy1 = pt[p++];
         wz1 = pt[p++];
         
         wx2 = wx1 * m1 + wy1 * m4 + wz1 * m7 + m10;
         wy2 = wx1 * m2 + wy1 * m5 + wz1 * m8 + m11;
         wz2 = wx1 * m3 + wy1 * m6 + wz1 * m9 + m12;
         
         zp = 256.0f / wz2;
         wx2 = wx2 * zp * scale_x;
         wy2 = wy2 * zp * scale_y;
         
         
         if (wx2 < -ViewCenterX) {
            flags |= 1;
         }
         if (wx2 > ViewCenterX) {
            flags |= 2;
         }
         if (wy2 < -ViewCenterY) {
            flags |= 4;
         }
         if (wy2 > ViewCenterY) {
            flags |= 8;
         }
         if (wz2 < minz) {
            flags |= 16;
         }
         if (wz2 > maxz){
            flags |= 32;
         }
         
         global_and_flags &= flags;
         global_or_flags  |= flags;    
      }
      
      if (global_and_flags != 0) {
         visibility[obj_int] = 2;
      } else if (global_or_flags == 0) { 
         visibility[obj_int] = 0;
      } else {
         visibility[obj_int] = 1;
      }
   }

   public int faces_visibility(int obj, int fi, int[] face_id, int[] face_key)
   {
      // Backface and clip culling; collects face keys and depths
      

      int numFaces = 0;
      
      int[] face = faces[obj];
      int[] poi = projected[obj];
      int facecount = faceCounts[obj];
      byte[] clip = clipFlags[obj];
      int zmax = clipMaxZ;
      
      int v1, v2, v3, v4;
      
      for (int i = 0; i < facecount; i++) {
         v1 = face[(i << 2)];
         v2 = face[(i << 2) + 1];
         v3 = face[(i << 2) + 2];
         v4 = face[(i << 2) + 3];
         
         int zx1, zx2, zx3,
            zy1, zy2, zy3;
         
         zx1 = poi[v1 << 2];
         zy1 = poi[(v1 << 2) + 1];
         
         zx2 = poi[v2 << 2];
         zy2 = poi[(v2 << 2) + 1];
         
         zx3 = poi[v3 << 2];
         zy3 = poi[(v3 << 2) + 1];
         
         float zfx1 = zx1 / 65536f;
         float zfy1 = zy1 / 65536f;
         // Visible if Z component of cross product of
         // projected vectors v1->v2 and v1->v3 is positive.
         float cross = (zx2 / 65536f - zfx1) * (zy3 / 65536f - zfy1)
            - (zx3 / 65536f - zfx1) * (zy2 / 65536f - zfy1);
         
         if (cross > 0.0F
               && (clip[v1] & clip[v2] & clip[v3] & clip[v4]) == 0
               && ((clip[v1] | clip[v2] | clip[v3] | clip[v4]) & 0x30) == 0) {
            int z2, z3, z1;
            z1 = poi[(v1 << 2) + 2];
            z2 = poi[(v2 << 2) + 2];
            z3 = poi[(v3 << 2) + 2];
                                  
            float xdiff, ydiff, zdiff;
            
            xdiff = 0;
            ydiff = 0;
            zdiff = (z1 + z2 + z3) / 4.0F;
            int dist = (int)Math.sqrt(xdiff * xdiff + ydiff * ydiff + zdiff * zdiff);
            
            if (dist < 512) {
               face_id[fi + numFaces] = i | (obj << 16);
            }
            face_key[fi + numFaces] = zmax - dist;
            numFaces++;
         }
      }
      
      return numFaces;
   }
               
   public void initialize_sort(int min, int max) {
      // Initialize depth-sorted face rendering system
      
      int tempPrimCount = 0;
      for (int i = 0; i < objectCount; i++) {
         tempPrimCount += faceCounts[i];
      }
      tempPrimCount += (lightCount * 2);
     
      sortedFaceIds = new int[tempPrimCount];
      faceKeys = new int[tempPrimCount];
      faceIds = new int[tempPrimCount];
      depthBuckets = new int[512]; // Space to hold frequency table
      clipMinZ = min;
      clipMaxZ = max;
   }

   public void sort_z(int[] face_id, int[] face_key, int face_count,
   int[] out_array, int[] freq_table) {
      // Counting sort of the faces by depth
      
      int i, z, start;

      int j = 0;
      for (i = 0; i < 512; i++) {
         freq_table[i] = 0; // Clear array
      }
      
      // Count faces per depth
      for (j = 0; j < face_count; j++) {
         freq_table[face_key[j]]++;
      }
         
      // Turn counts into start positions
      start = 0;
      for (i = 0; i < 512; i++) {
         int count = freq_table[i];
         if (count != 0) {
            freq_table[i] = start;
            start += count;
         }
      }
      
      // Move items to output array
      for (i = 0; i < face_count; i++) {
         z = face_key[i];
         out_array[freq_table[z]] = face_id[i];
         freq_table[z] = freq_table[z] + 1;
      }
     
   }

   public void render_faces(int[] face, int num, int[] plane) {
      // Fill depth-sorted faces with clipping
      
      int screenWidth = viewports[activeCamera][0];
      int screenHeight = viewports[activeCamera][1];
      int v1, v2, v3, v4;
      
      int[] tx = triangleA;
      int[] ty = triangleB;
      int[] tz = triangleC;
      
      // Access optimizations
      int[] objectFaces;
      int[] vl;
      int[] uv;
      int[] poi;
      int obj_int, face_int;
      
      for (int i = 0; i < num; i++) {
         obj_int = face[i] >> 16;
         face_int = face[i] & 0xFFFF;
         
         if (obj_int == 0x7FFF) {
            continue;
         }
         
         objectFaces = faces[obj_int];
         poi = projected[obj_int];
         vl = vertexLight[obj_int];
         uv = uvCoords[obj_int];
         
         
         /// Get the screen coords
         //
         v1 = objectFaces[face_int << 2];
         v2 = objectFaces[(face_int << 2) + 1];
         v3 = objectFaces[(face_int << 2) + 2];
         v4 = objectFaces[(face_int << 2) + 3]; // material
         
         tx[0] = poi[v1 << 2];
         tx[1] = poi[(v1 << 2) + 1];
         
         ty[0] = poi[v2 << 2];
         ty[1] = poi[(v2 << 2) + 1];
         
         tz[0] = poi[v3 << 2];
         tz[1] = poi[(v3 << 2) + 1];
         
         // Round up to the next whole pixel
         tx[0] = ((tx[0] + 0xFFFF) >> 16) << 16;
         tx[1] = ((tx[1] + 0xFFFF) >> 16) << 16;
         ty[0] = ((ty[0] + 0xFFFF) >> 16) << 16;
         ty[1] = ((ty[1] + 0xFFFF) >> 16) << 16;               
         tz[0] = ((tz[0] + 0xFFFF) >> 16) << 16;
         tz[1] = ((tz[1] + 0xFFFF) >> 16) << 16;               
         
         // Get gouraud data
         //
         tx[4] = vl[v1];
         ty[4] = vl[v2];
         tz[4] = vl[v3];
         
         if (textured) {          
            // Texture coordinates
            tx[2] = uv[v1 << 1];
            tx[3] = uv[(v1 << 1) + 1];
            ty[2] = uv[v2 << 1];
            ty[3] = uv[(v2 << 1) + 1];
            tz[2] = uv[v3 << 1];
            tz[3] = uv[(v3 << 1) + 1];
            
            if (v4 == 0) 
               triangle32_texture_clip(tx, ty, tz, texturePixelsB, plane, screenWidth, screenHeight);
            else if (v4 == 1) 
               triangle32_texture_clip(tx, ty, tz, texturePixelsC, plane, screenWidth, screenHeight);
            else
               triangle32_texture_clip(tx, ty, tz, texturePixelsA, plane, screenWidth, screenHeight);
         } else {
            // Gouraud fill through the material's color ramp
            triangle8_g_clip(tx, ty, tz, colorRamps[v4], plane, screenWidth, screenHeight);
         }
      }
   }

   public int load_object(String filename, int x) throws IOException 
   { 
      // Load 3D model file from the code base
      
      int vertexCode;
      int faceCode;
      int tempVertexCount, tempFaceCount;
      InputStream dis;
      DataInputStream headerIn;
      int co = 0;
      
      dis = (new URL(getCodeBase(), filename)).openStream();   
      
      headerIn = new DataInputStream(dis);
      
      try {
      int magic = headerIn.readInt();
      if ( magic != 1163412803
        && magic != 1163412805) {
         return -1;
      }
      int groups = headerIn.readInt();
      
      
      // For each group
      for (int mygroup = 0; mygroup < groups; mygroup++) {
         // retrieve the vertex and face counts
         vertexCode = headerIn.readInt();
         faceCode = headerIn.readInt();
         tempVertexCount = vertexCode ^ xorKeyA;
         tempFaceCount       = faceCode ^ xorKeyB;
         
         tempVertexCount = headerIn.readInt() - tempVertexCount;
         tempFaceCount = headerIn.readInt() - tempFaceCount;
         
         // New object
         co = add_object(tempVertexCount, tempFaceCount); 
         
         int vert_i = 0;
         int i = 0;
         int last_i = 0;
         int temp_count = 0;
         while (i < tempVertexCount) {
            if (co != 0 && co != 27) {
               // Flat outline points (x, y)
               if (temp_count == 0) {
                  last_i = i;
               }
               
               short px = headerIn.readShort();
               byte py = headerIn.readByte();
               
               if ((px == 0) && (py == 0)) {
                  // End of outline: repeat its points at depth 73
                  temp_count = 0;
                  int end = i;
                  for (int k=last_i; k< end; k++) {
                     vertices[co][vert_i++] = vertices[co][k*4];
                     vertices[co][vert_i++] = vertices[co][k*4+1];
                     vertices[co][vert_i++] = 73.0F;
                     vertices[co][vert_i++] = 0.0F;
                     i++;
                  }
                  continue;
               }
               vertices[co][vert_i++] = px;
               vertices[co][vert_i++] = py;
               vertices[co][vert_i++] = 0f;
               vertices[co][vert_i++] = 0f;
               temp_count = 1;
               i++;
               continue;
            }
            
            // Full 3D points
            short px = headerIn.readShort();
            vertices[co][vert_i++] = px;
            short py = headerIn.readShort();
            vertices[co][vert_i++] = py;
            short pz = headerIn.readShort();
            vertices[co][vert_i++] = pz;
            vertices[co][vert_i++] = 0.0F; // Padding
            i++;
         }
         
         int j=0;
         for (int f=0; f<tempFaceCount; f++) {
            faces[co][j++] = headerIn.readUnsignedByte();
            faces[co][j++] = headerIn.readUnsignedByte();
            faces[co][j++] = headerIn.readUnsignedByte();
            faces[co][j++] = 0;
         }
         calc_bounding(co);
         calc_normals(co);
      }
      return co;
      } finally {
         dis.close();
      }
   }

   public void calc_bounding(int n) {
      // Calculate object bounding box, center vertices and generate UVs
      
      float xmin, ymin, zmin, xmax, ymax, zmax, xadd, yadd, cx, cy, cz;
      float x, y, z;
      
      int tc = vertexCounts[n];
      
      int j = 4;
      
      xmin = vertices[n][0];
      ymin = vertices[n][1];
      zmin = vertices[n][2];
      xmax = xmin;
      ymax = ymin;
      zmax = zmin;
      
      for (int i = 1; i < tc; i++) {
         x = vertices[n][j++];
         y = vertices[n][j++];
         z = vertices[n][j++];
         j++; // Padding
         
         if (x < xmin) {
            xmin = x;
         }
         if (x > xmax){
            xmax = x;
         }
         if (y < ymin){
            ymin = y;
         }
         if (y > ymax){
            ymax = y;
         }
         if (z < zmin){
            zmin = z;
         }
         if (z > zmax) {
            zmax = z;
         }
      }
      
      boundingBoxes[n][0] = xmin;
      boundingBoxes[n][1] = ymin;
      boundingBoxes[n][2] = zmin;
      boundingBoxes[n][3] = xmax;
      boundingBoxes[n][4] = ymax;
      boundingBoxes[n][5] = zmax;
      
      cx = (xmin + xmax) / 2;
      cy = (ymin + ymax) / 2;
      cz = (zmin + zmax) / 2;
      
      boundingBoxes[n][0] = xmin - cx;
      boundingBoxes[n][1] = ymin - cy;
      boundingBoxes[n][2] = zmin - cz;
      boundingBoxes[n][3] = xmax - cx;
      boundingBoxes[n][4] = ymax - cy;
      boundingBoxes[n][5] = zmax - cz;
      
      j=0;
      for (int i = 0; i < tc; i++) {
         vertices[n][j] -= cx;
         vertices[n][j + 1] -= cy;
         vertices[n][j + 2] -= cz;
         j += 4;
      }
      
      // Generate planar UVs spanning 0..256 over the box
      xadd = (xmax - xmin) / 2;
      yadd = (ymax - ymin) / 2;
            
      int it=0, io=0;
      for (int i = 0; i < tc; i++) {
         float ux = vertices[n][it];
         float uy = vertices[n][it + 1];
         it+=4;
         ux = (ux * 128 / xadd) + 128;
         uy = (uy * 128 / yadd) + 128;
         
         uvCoords[n][io] = (int)(ux*65536f);
         uvCoords[n][io+1] = (int)(uy*65536f);
      
         io+=2;
      }
   }

   public int add_ambient_light(float pos_x, float pos_y, float pos_z, 
   float colr, float colg, float colb, float inten, float falloff){
      // Create the single light source
      
      lightPositions  = new float[1][];
      lightColors     = new float[1][];
      lightIntensities = new float[1];
      lightMatrices = new float[1][];
      lightWorldMatrices = new float[1][];
      lightCount++;
      
      // Position and color vector
      lightPositions[0] = new float[3];
      lightColors[0] = new float[3];
      
      // Light Matrices
      lightMatrices[0] = new float[12];
      lightWorldMatrices[0] = new float[12];
      lightPositions[0][0] = pos_x;
      lightPositions[0][1] = pos_y;
      lightPositions[0][2] = pos_z;
      
      lightColors[0][0] = colr;
      lightColors[0][1] = colg;
      lightColors[0][2] = colb;
      
      lightIntensities[0] = inten;
      
      return lightCount - 1;
   }

   public void concatenate_matrix(float[] dest, float[] src) {
      // Multiplies two 4x3 matrices (dest = dest * src)
      
      float m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12;
      float n1, n2, n3, n4, n5, n6, n7, n8, n9, n10, n11, n12;
      float mm1, mm2, mm3, mm4, mm5, mm6, mm7, mm8, mm9, mm10, mm11, mm12;
      
      m1 = dest[0];
      m2 = dest[1];
      m3 = dest[2];
      m4 = dest[3];
      m5 = dest[4];
      m6 = dest[5];
      m7 = dest[6];
      m8 = dest[7];
      m9 = dest[8];
      m10 = dest[9];
      m11 = dest[10];
      m12 = dest[11];
      
      n1 = src[0];
      n2 = src[1];
      n3 = src[2];
      n4 = src[3];
      n5 = src[4];
      n6 = src[5];
      n7 = src[6];
      n8 = src[7];
      n9 = src[8];
      n10 = src[9];
      n11 = src[10];
      n12 = src[11];
      
      mm1 = m1 * n1 + m2 * n4 + m3 * n7;
      mm2 = m1 * n2 + m2 * n5 + m3 * n8;
      mm3 = m1 * n3 + m2 * n6 + m3 * n9;
      mm4 = m4 * n1 + m5 * n4 + m6 * n7;
      mm5 = m4 * n2 + m5 * n5 + m6 * n8;
      mm6 = m4 * n3 + m5 * n6 + m6 * n9;
      mm7 = m7 * n1 + m8 * n4 + m9 * n7;
      mm8 = m7 * n2 + m8 * n5 + m9 * n8;
      mm9 = m7 * n3 + m8 * n6 + m9 * n9;
      
      mm10 = m10 * n1 + m11 * n4 + m12 * n7 + n10;
      mm11 = m10 * n2 + m11 * n5 + m12 * n8 + n11;
      mm12 = m10 * n3 + m11 * n6 + m12 * n9 + n12;
      
      dest[0] = mm1;
      dest[1] = mm2;
      dest[2] = mm3;
      dest[3] = mm4;
      dest[4] = mm5;
      dest[5] = mm6;
      dest[6] = mm7;
      dest[7] = mm8;
      dest[8] = mm9;
      dest[9] = mm10;
      dest[10] = mm11;
      dest[11] = mm12;
   }

   public void setup_camera() {
      // Build view matrix looking from the camera position to its target
      
      double costa, sinta, cosph, sinph, d, dx, dy, dz;
      
      float tx, ty, tz, x, y, z;
      float m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12;
      float m1_, m2_, m3_;
      
      float[] m = viewMatrix;
      float[] nmat = tempMatrix;
      
      int cam = activeCamera;
      x = cameraPositions[cam][0];
      y = cameraPositions[cam][1];
      z = cameraPositions[cam][2];
      tx = cameraPositions[cam][3];
      ty = cameraPositions[cam][4];
      tz = cameraPositions[cam][5];
      
      if (cameraParents[cam][0] != -1) {
         // Get position from camera's parent
         int obj = cameraParents[cam][0];
         
         m1 = worldMatrices[obj][0];
         m2 = worldMatrices[obj][1];
         m3 = worldMatrices[obj][2];
         
         m4 = worldMatrices[obj][3];
         m5 = worldMatrices[obj][4];
         m6 = worldMatrices[obj][5];
         
         m7 = worldMatrices[obj][6];
         m8 = worldMatrices[obj][7];
         m9 = worldMatrices[obj][8];
         
         m10 = worldMatrices[obj][9];
         m11 = worldMatrices[obj][10];
         m12 = worldMatrices[obj][11];
         
         m1_ = x;
         m2_ = y;
         m3_ = z;
         
         
         // Bind position to parent
         x = m1_ * m1 + m2_ * m4 + m3_ * m7 + m10;
         y = m1_ * m2 + m2_ * m5 + m3_ * m8 + m11;
         z = m1_ * m3 + m2_ * m6 + m3_ * m9 + m12;
      }
      
      if (cameraParents[cam][1] != -1) {
         // Get target from its parent
         int obj = cameraParents[cam][1];
         
         m1 = worldMatrices[obj][0];
         m2 = worldMatrices[obj][1];
         m3 = worldMatrices[obj][2];
         
         m4 = worldMatrices[obj][3];
         m5 = worldMatrices[obj][4];
         m6 = worldMatrices[obj][5];
         
         m7 = worldMatrices[obj][6];
         m8 = worldMatrices[obj][7];
         m9 = worldMatrices[obj][8];
         
         m10 = worldMatrices[obj][9];
         m11 = worldMatrices[obj][10];
         m12 = worldMatrices[obj][11];
         
         m1_ = tx;
         m2_ = ty;
         m3_ = tz;
         
         
         // Bind target to parent
         tx = m1_ * m1 + m2_ * m4 + m3_ * m7 + m10;
         ty = m1_ * m2 + m2_ * m5 + m3_ * m8 + m11;
         tz = m1_ * m3 + m2_ * m6 + m3_ * m9 + m12;
      }
      
      dx = x - tx;
      dy = y - ty;
      dz = z - tz;
      
      // Get the SINE of latitude (tilt angle)
      sinph = dy / Math.sqrt(dz * dz + dy * dy + dx * dx);
      cosph = Math.sqrt (1.0 - (sinph * sinph));
      
      m[0] = 1;  m[1] = 0;  m[2] = 0;  m[3] = 0;  m[4] = 1;  
      m[5] = 0;  m[6] = 0;  m[7] = 0;  m[8] = 1;
      if (dz != 0.0 & dx != 0.0) {    
         d = Math.sqrt(dx * dx + dz * dz);
         
         costa = dz / d;
         sinta = dx / d;
         nmat[0] = (float)-costa; nmat[1] = 0; nmat[2] = (float)-sinta;
         nmat[3] = 0; nmat[4] = 1; nmat[5] = 0;
         nmat[6] = (float)sinta; nmat[7] = 0; nmat[8] = (float)-costa;
       
         concatenate_matrix(m, nmat);
      }
      
      nmat[0] = 1; nmat[1] = 0; nmat[2] = 0; nmat[3] = 0; nmat[4] = (float)cosph;
      nmat[5] = (float)-sinph;
      nmat[6] = 0; nmat[7] = (float)sinph; nmat[8] = (float)cosph;
      concatenate_matrix (m, nmat); 
      
      m[9] = -x * m[0] - y * m[3] - z * m[6];
      m[10] = -x * m[1] - y * m[4] - z * m[7];
      m[11] = -x * m[2] - y * m[5] - z * m[8];
   }
   
   public int add_camera(int[] plane, int width, int height) {
      // Create the single camera rendering into plane
      
      cameraPositions = new float[1][];
      cameraParents   = new int[1][];    
      cameraPlanes = new int[1][];
      viewports  = new int[1][];    
      cameraCount++;
      
      cameraPositions[0] = new float[6];
      cameraParents[0] = new int[2];
      viewports[0] = new int[2];
      
      cameraParents[0][0] = -1;
      cameraParents[0][1] = -1;
      
      viewports[0][0] = width;
      viewports[0][1] = height;    
      cameraPlanes[0] = plane;
      
      activeCamera = 0;
      
      return cameraCount - 1;
   }
   
   
   public void set_camera(int camera, float camera_x, float camera_y, float camera_z) {
      // Set camera world position
      
      cameraPositions[camera][0] = camera_x;
      cameraPositions[camera][1] = camera_y;
      cameraPositions[camera][2] = camera_z;
   }
   
   public void set_target(int camera, float target_x, float target_y, float target_z) {
      // Set camera look-at target position
      
      cameraPositions[camera][3] = target_x;
      cameraPositions[camera][4] = target_y;
      cameraPositions[camera][5] = target_z;
   }
   
   public void set_camera_parent(int camera, int obj_int) {
      // Set object to be parent of camera
      
      cameraParents[camera][0] = obj_int;
   }
   
   public void set_target_parent(int camera, int obj_int) {
      // Set object to be parent of camera target
      
      cameraParents[camera][1] = obj_int;
   }
   
   public void concatenate_camera(){
      // Apply view transform to all world matrices
      
      for (int i = 0; i<objectCount; i++) {
         concatenate_matrix(worldMatrices[i], viewMatrix);
      }
      
      for (int i = 0; i<lightCount; i++) {
         concatenate_matrix(lightWorldMatrices[i], viewMatrix);
      }
   }
   
   public void set_object_parent(int obj_int, int parent) {
      // Set object to be parent of another (hierarchial)
      
      parentIndices[obj_int] = parent;
   }
   
   public void set_active_obj(int obj_int, int active) {
      // Set object enable flag (0=disabled, 1=enabled)
      
      activeFlags[obj_int] = active;
   }
         
   public void calc_normals(int n) {
      // Calculate averaged vertex normals
      
      float[] vert = vertices[n];
      int[] face = faces[n];
      float[] norm = normals[n];
      int tc = vertexCounts[n];
      int faceCount = faceCounts[n];
      
      int[] normCount = new int[tc];
      
      int v1,v2,v3;
      int l;
      float cx1, cy1, cz1;
      float vx1, vy1, vz1, vx2, vy2, vz2;
      
      int i = 0, j = 0;
      for (i = 0, j = 0; i < tc; i++) {
         norm[j++] = 0;
         norm[j++] = 0;
         norm[j++] = 0;
         norm[j++] = 0; // padding
         
         normCount[i] = 0;
      }
      
      for (i = 0; i < faceCount; i++) {
         v1 = face[(i << 2)];
         v2 = face[(i << 2) + 1];
         v3 = face[(i << 2) + 2];
         
         // First vector
         vx1 = vert[v2 << 2] - vert[v1 << 2];
         vy1 = vert[(v2 << 2) + 1] - vert[(v1 << 2) + 1];
         vz1 = vert[(v2 << 2) + 2] - vert[(v1 << 2) + 2];
         
         // Second Vector
         vx2 = vert[v3 << 2] - vert[v2 << 2];
         vy2 = vert[(v3 << 2) + 1] - vert[(v2 << 2) + 1];
         vz2 = vert[(v3 << 2) + 2] - vert[(v2 << 2) + 2];
         
         // Cross product
         cx1 = vy1 * vz2 - vz1 * vy2;
         cy1 = vz1 * vx2 - vx1 * vz2;
         cz1 = vx1 * vy2 - vy1 * vx2;
         
         // Normalize
         float rleng = (float)Math.sqrt(cx1 * cx1 + cy1 * cy1 + cz1 * cz1);
         cx1 /= rleng;
         cy1 /= rleng;
         cz1 /= rleng;
         
         // Add normal to vertices
         norm[v1 << 2] += cx1;
         norm[(v1 << 2) + 1] += cy1;
         norm[(v1 << 2) + 2] += cz1;
         normCount[v1]++;
         
         norm[v2 << 2] += cx1;
         norm[(v2 << 2) + 1] += cy1;
         norm[(v2 << 2) + 2] += cz1;
         normCount[v2]++;
         
         norm[v3 << 2] += cx1;
         norm[(v3 << 2) + 1] += cy1;
         norm[(v3 << 2) + 2] += cz1;
         normCount[v3]++;
      }
      
      // Normalize all vertex normals
      
      for (i = 0; i < tc; i++) {
         cx1 = norm[(i << 2)];
         cy1 = norm[(i << 2) + 1];
         cz1 = norm[(i << 2) + 2];
         
         l = normCount[i];
         
         // Average
         cx1 /= l;
         cy1 /= l;
         cz1 /= l;
         
         vx1 = (float)Math.sqrt(cx1 * cx1 + cy1 * cy1 + cz1 * cz1);
         cx1 /= vx1;
         cy1 /= vx1;
         cz1 /= vx1;
         
         norm[i << 2] = cx1;
         norm[(i << 2) + 1] = cy1;
         norm[(i << 2) + 2] = cz1;
         
      }       
   }

   public void calc_gouraud(int n) {
      // Per-vertex diffuse lighting from directional lights
      // (direction = light position minus light color vector)
      
      float[] vnorm = viewNormals[n];
      int[] gouraud = vertexLight[n];    
      int vertexCount = vertexCounts[n];
      
      // Base intensity, 16.16 fixed point
      for (int f = 0; f < vertexCount; f++) {
         gouraud[f] = 2 << 16;
      }
      
      for (int lightNo = 0; lightNo < lightCount; lightNo++) {
         double lightIntensity = lightIntensities[lightNo];
         if (lightIntensity == 0) {
            continue;
         }
         
         double magDiff, lightX, lightY, lightZ, dotProd,
               dx, dy, dz;
         
         float[] lightPosition = lightPositions[lightNo];
         float[] light = lightColors[lightNo];
         
         // Compute light vector3

         dx = lightPosition[0] - light[0];
         dy = lightPosition[1] - light[1];
         dz = lightPosition[2] - light[2];
         
         magDiff = (Math.sqrt(dx * dx + dy * dy + dz * dz));
         
         lightX = dx / magDiff;
         lightY = dy / magDiff;
         lightZ = dz / magDiff;
         
         for (int f = 0; f < vertexCount; f++) {
            dotProd = (vnorm[f << 2] * lightX +
                vnorm[(f << 2) + 1] * lightY +
                 vnorm[(f << 2) + 2] * lightZ);    
            if (dotProd > 0) {
               gouraud[f] += (int)(lightIntensity * dotProd * 256.0 * 65536.0);
            }
         }
      }
      
      // Clamp to the top of the color ramp
      for (int f = 0; f < vertexCount; f++) {
         if (gouraud[f] > 16580607) {
            gouraud[f] = 16580607;
         }
      }
   }

   public void triangle8_g_clip(int[] v1, int[] v2, int[] v3, int[] colorMap,
   int[] plane, int screenWidth, int screenHeight) {
      // Gouraud-shaded triangle through a color ramp, clipped to the screen
      int[] tmp;
      
      triY0 = v1[1] >> 16;
      triY1 = v2[1] >> 16;
      triY2 = v3[1] >> 16;
      
      // Sort vertices by y
      if (triY0 > triY1) {
         tmp = v1;
         v1 = v2;
         v2 = tmp;
         triSwap = triY0;
         triY0 = triY1;
         triY1 = triSwap;
      } 
      
      if (triY0 > triY2) {
         tmp = v1;
         v1 = v3;
         v3 = tmp;
         triSwap = triY0;
         triY0 = triY2;
         triY2 = triSwap;
      } 
      
      if (triY1 > triY2) {
         tmp = v2;
         v2 = v3;
         v3 = tmp;
         triSwap = triY1;
         triY1 = triY2;
         triY2 = triSwap;
      }
      
      triHeightTop = triY1 - triY0;
      triHeightFull = triY2 - triY0;
      triHeightBottom = triY2 - triY1;
      
      if (triHeightFull != 0) {
         triSlopeLong = (v3[0] - v1[0]) / triHeightFull;
         triShadeSlopeLong = (v3[4] - v1[4]) / triHeightFull;
      } 
      
      if (triHeightTop != 0) {
         triSlopeTop = (v2[0] - v1[0]) / triHeightTop;
      } 
      
      if (triHeightBottom != 0) {
         triSlopeBottom = (v3[0] - v2[0]) / triHeightBottom;
      } 
      
      // Point on the long edge at the middle vertex's row
      triSplitX = triHeightTop * triSlopeLong + v1[0];
      triSplitShade = triHeightTop * triShadeSlopeLong + v1[4];
      triSpanWidth = triSplitX - v2[0] >> 16;
      
      if (triSpanWidth != 0) {
         triClipRight = screenWidth << 16;
         triRow = triY0;
         triMidRow = triY1;
         triEndRow = triY2;
         triLeftX = v1[0];
         triRightX = triLeftX;
         triShade = v1[4];
         triShadeStep = ((triSplitShade & 0xFF0000) - (v2[4] & 0xFF0000)) / triSpanWidth;
         
         // Upper part
         if (triHeightTop != 0) {
            if (triSplitX >= v2[0]) {
               triLeftSlope = triSlopeTop;
               triRightSlope = triSlopeLong;
               triShadeSlope = (v2[4] - v1[4]) / triHeightTop;
            } else {
               triLeftSlope = triSlopeLong;
               triRightSlope = triSlopeTop;
               triShadeSlope = triShadeSlopeLong;
            }
            triRowOffset = triRow * screenWidth;
            while (triRow <= triMidRow) {
               triSpanStart = (triLeftX >> 16) + triRowOffset;
               triSpanEnd = (triRightX >> 16) + triRowOffset;
               triPixelShade = triShade;
               if (triRow >= 0 && triRow < screenHeight) {
                  if (triRightX >= triClipRight) {
                     triSpanEnd = triRowOffset + screenWidth - 1;
                  }
                  if (triLeftX < 0) {
                     int skipped = triRowOffset - triSpanStart;
                     triPixelShade += triShadeStep * skipped;
                     triSpanStart = triRowOffset;
                  }
                  while (triSpanStart <= triSpanEnd) {
                     if (triPixelShade < 2) {
                        triPixelShade = 2;
                     } else if (triPixelShade > 16252928) {
                        triPixelShade = 16252928;
                     }
                     plane[triSpanStart++] = colorMap[triPixelShade >> 16 & 0xFF];
                     triPixelShade += triShadeStep;
                  }
               }
               triLeftX += triLeftSlope;
               triRightX += triRightSlope;
               triShade += triShadeSlope;
               triRowOffset += screenWidth;
               triRow++;
            }
         }
         
         // Lower part
         if (triHeightBottom != 0) {
            if (triSplitX >= v2[0]) {
               triLeftX = v2[0];
               triRightX = triSplitX;
               triLeftSlope = triSlopeBottom;
               triRightSlope = triSlopeLong;
               triShade = v2[4];
               triShadeSlope = (v3[4] - v2[4]) / triHeightBottom;
            } else {
               triLeftX = triSplitX;
               triRightX = v2[0];
               triLeftSlope = triSlopeLong;
               triRightSlope = triSlopeBottom;
               triShade = triSplitShade;
               triShadeSlope = triShadeSlopeLong;
            }
            triRowOffset = triMidRow * screenWidth;
            while (triMidRow <= triEndRow) {
               triSpanStart = (triLeftX >> 16) + triRowOffset;
               triSpanEnd = (triRightX >> 16) + triRowOffset;
               triPixelShade = triShade;
               if (triMidRow >= 0 && triMidRow < screenHeight) {
                  if (triRightX >= triClipRight) {
                     triSpanEnd = triRowOffset + screenWidth - 1;
                  }
                  if (triLeftX < 0) {
                     int skipped = triRowOffset - triSpanStart;
                     triPixelShade += triShadeStep * skipped;
                     triSpanStart = triRowOffset;
                  }
                  while (triSpanStart <= triSpanEnd) {
                     if (triPixelShade < 2) {
                        triPixelShade = 2;
                     } else if (triPixelShade > 16252928) {
                        triPixelShade = 16252928;
                     }
                     plane[triSpanStart++] = colorMap[triPixelShade >> 16 & 0xFF];
                     triPixelShade += triShadeStep;
                  }
               }
               triLeftX += triLeftSlope;
               triRightX += triRightSlope;
               triShade += triShadeSlope;
               triRowOffset += screenWidth;
               triMidRow++;
            }
         }
      }
   }
   
   public void triangle32_texture_clip(int[] v1, int[] v2, int[] v3, int[] texture,
   int[] plane, int width, int height) {
      // Texture-mapped triangle on a 256x256 texture, clipped to the screen
      
      int slopeTop = 0;
      int slopeLong = 0;
      int slopeBottom = 0;
      int uSlope = 0;
      int vSlope = 0;
      int[] tmp;
      int tmp1;
      int y0 = v1[1] >> 16;
      int y1 = v2[1] >> 16;
      int y2 = v3[1] >> 16;
      
      // Sort vertices by y
      if (y0 > y1) {
         tmp = v1;
         v1 = v2;
         v2 = tmp;
         tmp1 = y0;
         y0 = y1;
         y1 = tmp1;
      }
      
      if (y0 > y2) {
         tmp = v1;
         v1 = v3;
         v3 = tmp;
         tmp1 = y0;
         y0 = y2;
         y2 = tmp1;
      }
      
      if (y1 > y2) {
         tmp = v2;
         v2 = v3;
         v3 = tmp;
         tmp1 = y1;
         y1 = y2;
         y2 = tmp1;
      }
      
      int heightTop = y1 - y0;
      int heightFull = y2 - y0;
      int heightBottom = y2 - y1;
      
      if (heightFull != 0) { 
         slopeLong = (v3[0] - v1[0]) / heightFull;
         uSlope = (v3[2] - v1[2]) / heightFull;
         vSlope = (v3[3] - v1[3]) / heightFull;
      }
      
      if (heightTop != 0) {
         slopeTop = (v2[0] - v1[0]) / heightTop;
      }
      
      if (heightBottom != 0) {
         slopeBottom = (v3[0] - v2[0]) / heightBottom;
      }
      
      // Point on the long edge at the middle vertex's row
      int splitX = heightTop * slopeLong + v1[0];
      int splitU = heightTop * uSlope + v1[2];
      int splitV = heightTop * vSlope + v1[3];
      
      int spanWidth = splitX - v2[0] >> 16;
      if (spanWidth != 0) {
         // Packed texture step: u in bits 24..31, v in bits 8..15
         int texStep = ((splitU - v2[2]) / spanWidth & 0xffff00) << 8
            | ((splitV - v2[3]) / spanWidth & 0xffff00) >> 8;
         int clipRight = width << 16;
         int row = y0;
         int midRow = y1;
         int endRow = y2;
         int leftX = v1[0];
         int rightX = leftX;
         int tex = (v1[2] & 0xffff00) << 8 | (v1[3] & 0xffff00) >> 8;
         
         // Upper part
         if (heightTop != 0) {
            int leftSlope;
            int rightSlope;
            int texSlope;
            if (splitX >= v2[0]) {
               leftSlope = slopeTop;
               rightSlope = slopeLong;
               texSlope = ((v2[2] - v1[2]) / heightTop & 0xffff00) << 8
                  | ((v2[3] - v1[3]) / heightTop & 0xffff00) >> 8;
            } else {
               leftSlope = slopeLong;
               rightSlope = slopeTop;
               texSlope = (uSlope & 0xffff00) << 8 | (vSlope & 0xffff00) >> 8;
            }
            int rowOffset = row * width;
            for (; row < midRow; row++) {
               int start = (leftX >> 16) + rowOffset;
               int end = (rightX >> 16) + rowOffset;
               int texel = tex;
               if (row >= 0 && row < height) {
                  if (rightX >= clipRight) {
                     end = rowOffset + width - 1;
                  }
                  if (leftX < 0) {
                     texel += texStep * (rowOffset - start);
                     start = rowOffset;
                  }
                  while (start < end) {
                     plane[start++] = texture[texel >> 24 & 0xff | texel & 0xff00];
                     texel += texStep;
                  }
               }
               leftX += leftSlope;
               rightX += rightSlope;
               tex += texSlope;
               rowOffset += width;
            }
         }
         
         // Lower part
         if (heightBottom != 0) {
            int leftSlope;
            int rightSlope;
            int texSlope;
            if (splitX >= v2[0]) {
               leftX = v2[0];
               rightX = splitX;
               leftSlope = slopeBottom;
               rightSlope = slopeLong;
               tex = (v2[2] & 0xffff00) << 8 | (v2[3] & 0xffff00) >> 8;
               texSlope = ((v3[2] - v2[2]) / heightBottom & 0xffff00) << 8
                  | ((v3[3] - v2[3]) / heightBottom & 0xffff00) >> 8;
            } else {
               leftX = splitX;
               rightX = v2[0];
               leftSlope = slopeLong;
               rightSlope = slopeBottom;
               tex = (splitU & 0xffff00) << 8 | (splitV & 0xffff00) >> 8;
               texSlope = (uSlope & 0xffff00) << 8 | (vSlope & 0xffff00) >> 8;
            }
            int rowOffset = midRow * width;
            for (; midRow < endRow; midRow++) {
               int start = (leftX >> 16) + rowOffset;
               int end = (rightX >> 16) + rowOffset;
               int texel = tex;
               if (midRow >= 0 && midRow < height) {
                  if (rightX >= clipRight) {
                     end = rowOffset + width - 1;
                  }
                  if (leftX < 0) {
                     texel += texStep * (rowOffset - start);
                     start = rowOffset;
                  }
                  while (start < end) {
                     plane[start++] = texture[texel >> 24 & 0xff | texel & 0xff00];
                     texel += texStep;
                  }
               }
               leftX += leftSlope;
               rightX += rightSlope;
               tex += texSlope;
               rowOffset += width;
            }
         }
      }
   }

   
   void promoteFlags()
   {
      // Switch the faces of the selected item from material 1 to 2
      
      int[] objectFaces;
      int obj_int;   
      
      if (menuFaces[activeWheel][activeItem] == null)
         return;
      
      for (int i = 0; i < menuFaceCounts[activeWheel][activeItem]; i++) {
         obj_int = menuFaceIds[activeWheel][activeItem][i];
         if (obj_int != -1) {
            objectFaces = faces[obj_int];
            for (int j = 0, k = 3; j < faceCounts[obj_int]; j++, k+=4) {
               // Check material type flags
               if (objectFaces[k] == 1) {
                  objectFaces[k] = 2;
               }
            }
         }
      }
   }
   
   void restoreFlags()
   {
      // Switch the selected item's faces back from material 2 to 1
      
      int[] objectFaces;
      int obj_int;   
      
      if (menuFaces[activeWheel][activeItem] == null)
         return;
      
      for (int i = 0; i < menuFaceCounts[activeWheel][activeItem]; i++) {
         obj_int = menuFaceIds[activeWheel][activeItem][i];
         if (obj_int != -1) {
            objectFaces = faces[obj_int];  
            for (int j = 0, k = 3; j < faceCounts[obj_int]; j++) {
               // Check material type flags
               if (objectFaces[k] == 2) {
                  objectFaces[k] = 1;
               }
               k+=4;
            }
         }
      }
   }
  public void object_initialize() throws IOException {
   
      mouseSensitivity = convertInt(
        getParameter(decode("\u0018M0eo\u0006G+ec\u0001K3\u007f~\u000c")), 500)
      / 1000f;
   
      scrollSpeed = convertInt(
         getParameter(decode("\u0006A7yf\u0019Q5so\u0011")), 5);
      
      scrollFriction = 0f;
    
      pitchFactor = convertInt(
         getParameter(decode("\u0005K1ub\u0013C&be\u0007")), 2);
      
      if (Integer.valueOf(getParameter(decode("\u0013M+b"))).intValue() == 0) {
         load_object(decode("\u0013M+b:[F$b"), 0);
         charWidths = wideCharWidths;
      } else {
         load_object(decode("\u0013M+b;[F$b"), 0);
         charWidths = narrowCharWidths;
      }
      
      fix_objects();
      
      createObjects();
      
      add_ambient_light(0, 0, -40, 0,0,
         0, 1, 2f/100f);
      
      add_camera(pixels, sceneWidth, sceneHeight);
      set_camera(0, 0, 0, -140);
      set_target(0, 0, 0, 160);
   }
   
   public void animate_init() {
      // Initialize menu scroll state & wheel system
      
      wheelOffsets = new int[menuCount];
      pitch = 0;
      yaw = 0;
      cameraDistance = -185;
      pitch = 90 * degToRad;
      maxPitch = 120 * degToRad;
      minPitch = 60 * degToRad;
      menuPath = new int[8];
      menuPath[ 0] = 0; // Load with main menu
      menuDepth = 0; // Start at first menu
      
      mouseMove(null, 0, 0);
   }
   
   
   public void animate() {
      // Main animation tick - update menu rotation and status
      
      if (mouseX > 0 & mouseX < viewHeight/10) {
         // Pointer in the back zone
         if (menuDepth > 0) {
            do {
               cursorFrame.setCursor(Frame.MOVE_CURSOR);
               statusText = decode("");
               showStatus(statusText);
            } while (false);
         }
      } else {
         if (menuActions[menuPath[menuDepth]][activeItem] != -1) {
            // Submenu found 
            cursorFrame.setCursor(Frame.
               HAND_CURSOR);
            statusText = decode("");
            showStatus(statusText);
         } else if (menuLinks[menuPath[menuDepth]][activeItem] != null) {
            // Link found
            cursorFrame.setCursor(Frame.
               HAND_CURSOR);
            statusText = menuLinks[menuPath[menuDepth]][activeItem].
               toString();
            showStatus(statusText);
         } else {
            // Nothing under the pointer
            cursorFrame.setCursor(Frame.
               DEFAULT_CURSOR);
            statusText = decode("");
            showStatus(statusText);
         }
      }
      
      // Hide all menus
      
      for (int i = 0; i < menuCount; i++) {
         hideMenu(i);
      }
      
      // Offsets of the open menus, side by side
      int totalWidth = 0;
      wheelOffsets[menuDepth] = 0;
      for (int i = menuDepth; i > -1; i--) {
         totalWidth -= textWidths[menuPath[i]] / 2;
         if (i != 0) {
            totalWidth -= textWidths[menuPath[i - 1]] / 2;
            wheelOffsets[i - 1] = totalWidth;
         }
      }
      
      if (lastMenuDepth != menuDepth) {
         // Menu level changed: start scrolling
         
         if (lastMenuDepth < menuDepth) {
            // Item to left
            //
            scrollOffset = (int)(textWidths[menuPath[menuDepth]] / 2 +
               textWidths[menuPath[menuDepth - 1]] / 2);
         } else {
            // Item to right
            //
            scrollOffset = - (int)(textWidths[menuPath[menuDepth]] / 2 +
               textWidths[menuPath[menuDepth + 1]] / 2);
         }
         scrollTarget = scrollOffset;
         lastMenuDepth = menuDepth;
      }
   
      // Friction
      if (scrollOffset != 0) {
         if (yawInput < 0) {
            yaw -= scrollFriction;
         } else {
            yaw += scrollFriction;
         }
      }
      
      for (int i = 0; i <= menuDepth; i++) {
         if ((scrollOffset > 0) & (i == menuDepth)) {
            showMenu(menuPath[i], 
               wheelOffsets[i] + scrollOffset, 
               scrollOffset * 2);
         } else if ((scrollOffset < 0) & (i == menuDepth)) {
            int ourOffset = (int)(textWidths[menuPath[menuDepth]] / 2 +
               textWidths[menuPath[menuDepth + 1]] / 2);
            showMenu(menuPath[i + 1], wheelOffsets[i] +
               ourOffset + scrollOffset, 
               -scrollTarget + scrollOffset);
            showMenu(menuPath[i], 
               wheelOffsets[i] + scrollOffset, 
               0);
         } else
            showMenu(menuPath[i], wheelOffsets[i] + scrollOffset, 0);
      }
      
      // Move the scroll offset toward zero
      if (scrollOffset < 0) {
         scrollOffset += scrollSpeed;
         if (scrollOffset > 0) {
            scrollOffset = 0;
         }
      }
      
      if (scrollOffset > 0) {
         scrollOffset -= scrollSpeed;
         if (scrollOffset < 0) {
            scrollOffset = 0;
         }
      }
      
      // Toggle correct objects for this menu tier
      
      activeItem = getActiveItem();
      activeWheel = menuPath[menuDepth];
      
      // Set light
      
      rotate_matrix(matrixTemp, 0, 0f, 0, 0, 0, 0);
      set_light_matrix(0, matrixTemp);  
      
      // Do some rotation
      
      yaw += yawInput;
      pitch = (90.0f * degToRad + pitchFactor * pitchInput);
      // Constrain pitch to allowable range (60-120 degrees)
      if (pitch < minPitch) {
         pitch = minPitch;
      }
      if (pitch > maxPitch) {
         pitch = maxPitch;
      }
   }
   
   public int convertInt(String value, int defaultValue) {
      // Parse string to integer with fallback to default value
   
      if (value == null) {
         return defaultValue;
      }
      
      if (value.length()<1) {
         return defaultValue; 
      }
      int i;
      
      try {     
         i = Integer.parseInt(value);
      } catch (Exception e) {
         i = defaultValue;
      }
      
      return i;
   }

   public void hideMenu(int i) {
      // Set menu wheel inactive (hide all items)
      
      set_active_obj(wheelObjects[i], 0);
      
      // Turn off selector bar
      
      set_active_obj(selectorBars[i], 0);
      
      for (int j = 0; j < itemsPerMenu; j++) {
         if (menuFaces[i][j] != null) {
            for (int k = 0; k < menuFaceCounts[i][j]; k++) {
               if (menuFaceIds[i][j][k] != -1) { 
                  set_active_obj(menuFaceIds[i][j][k], 0);
               }
            }   
         }
      }
   }
   
   public void showMenu(int i, int x, int y) {
      // Place menu wheel i at offset x, depth offset y, and activate it
      
      // Base distance of the menu
      int z = 160;
      int menu = wheelObjects[i];
      
      rotate_matrix(matrixTemp, baseYaw, pitch, yaw, x, 0, z + y);
      set_object_matrix(menu, matrixTemp);    
      set_active_obj(menu, 0);
      
      scale_matrix(scaleMatrix, 1.0F, 1.0F, textScale[i]);
      
      rotate_matrix(matrixTemp, 0, 0f, 0, 0, 0, 0);
      concatenate_matrix(matrixTemp, scaleMatrix);
      
      set_object_matrix(selectorBars[i], matrixTemp);
      set_active_obj(selectorBars[i], 1);
      set_object_parent(selectorBars[i], menu);
      
      for (int j = 0; j < itemsPerMenu; j++) {
         if (menuFaces[i][j] != null) {
            for (int k = 0; k < menuFaceCounts[i][j]; k++) {
               if (menuFaceIds[i][j][k] != -1) { 
                  rotate_matrix(matrixTemp, 
                     menuFaces[i][j][k*4 + 2], 
                     -90 * degToRad, 0f, 
                     menuFaces[i][j][k * 4 + 0], 
                     menuFaces[i][j][k * 4 + 1], 
                     menuFaces[i][j][k * 4 + 3]);
                  set_object_matrix(menuFaceIds[i][j][k], matrixTemp);
                  set_active_obj(menuFaceIds[i][j][k], 1);
                  set_object_parent(menuFaceIds[i][j][k], menu);
               }
            }   
         }
      }
   }
      
   public int getActiveItem() {
      // Return the item (0-7) facing the viewer, from the yaw angle
      
      int activeItem = -1;
      
      // Reduce to one turn
      int temp = (int)(yaw / (360.0f * degToRad));
      
      float degyaw;
      degyaw = (yaw - temp * 360 * degToRad)/degToRad;
      
      // Wrap to positive range
      if (degyaw < 0) {
         degyaw += 360;
      }
      
      // degyaw range is 0-360
      
      if ((degyaw >= 337.5F | degyaw <= 22.5F)) {
         activeItem = 0;
      }
      
      if ((degyaw >= 22.5F & degyaw <= 67.5F)) {
         activeItem = 7;
      }
      
      if ((degyaw >= 67.5F & degyaw <= 112.5F)) {
         activeItem = 6;
      }
      
      if ((degyaw >= 112.5F & degyaw <= 157.5F)) {
         activeItem = 5;
      }
      
      if ((degyaw >= 157.5F & degyaw <= 202.5F)) {
         activeItem = 4;
      }
      
      if ((degyaw >= 202.5F & degyaw <= 247.5F)) {
         activeItem = 3;
      }
      
      if ((degyaw >= 247.5F & degyaw <= 292.5F)) {
         activeItem = 2;
      }
      
      if ((degyaw >= 292.5F & degyaw <= 337.5F)) {
         activeItem = 1;
      }
      
      return activeItem;
   }
   
   public void createObjects() {
       // Build 3D menu structure with text items
      
      radius = menuRadius/2;
      diagRadius = (float)Math.sqrt(
             (radius * radius / 2));
      
      textHalfHeight = textHeight / 2;
      diagTextRadius =(float)  Math.sqrt(
             (textHalfHeight * textHalfHeight / 2));
      
      menuFaces = new float[menuCount][][];
      menuFaceIds = new int[menuCount][][];
      menuFaceCounts = new int[menuCount][];    
      menuLinks = new URL[menuCount][];
      menuActions = new int[menuCount][];   
      menuTargets = new String[menuCount][];
      
      textWidths = new float[menuCount];
      
      textScale = new float[menuCount];
      selectorBars = new int[menuCount];
      wheelObjects = new int[menuCount];
      
      for (int i = 0; i < menuCount; i++) {
         menuFaces[i] = new float[itemsPerMenu][];
         menuFaceIds[i] = new int[itemsPerMenu][];
         menuFaceCounts[i] = new int[itemsPerMenu];
         menuLinks[i] = new URL[itemsPerMenu];
         menuActions[i] = new int[itemsPerMenu];
         menuTargets[i] = new String[itemsPerMenu];
         for (int j = 0; j < itemsPerMenu; j++) {
            menuActions[i][j] = -1;
         }
      }
      
      createMenus();
   }

   public void createMenus() { 
      // Generate menu items from parameters
   
      for (int i = 0; i < menuCount; i++)
         for (int j = 0; j < itemsPerMenu; j++)
         {
            String word = getParameter(new StringBuffer(
               decode("\u001cV\u0020{")).append(i).append(j).toString());
            if (word == null) {
               continue;
            }
            
            menuFaceCounts[i][j] = word.length();
            menuFaces[i][j] = new float[menuFaceCounts[i][j] * 4];
            menuFaceIds[i][j] = new int[menuFaceCounts[i][j]];
            putWord(i, j, word.toUpperCase());
            
            // Submenu opened by this item
            String submenu = (getParameter(new StringBuffer(
            decode("\u0006W'{o\u001bW")).append(i).append(j).toString()));
            if (submenu != null) {
               menuActions[i][j] = Integer.valueOf(submenu).intValue();
            }
            // Link of this item
            String value = 
            (getParameter(new StringBuffer(decode("\u0019K+}")).append(i).append(j)
            .toString()));
            if (value != null) {
               try { 
                  menuLinks[i][j] = new URL(getCodeBase(), value);
               }
               catch (Exception due) {
               }
            }     
            // Target frame of the link
            value = getParameter(new StringBuffer(
            decode("\u0001C7qo\u0001")).append(i).append(j).toString());
            if (value != null) {
               menuTargets[i][j] = value;   
            }
         }
      
      // Scale the selector bars to the words
      
      for (int i = 0; i < menuCount; i++) {
         textScale[i] = textWidths[i] / scaleBase;
         selectorBars[i] = add_copy(27);
         wheelObjects[i] = add_copy(0);
      } 
   }

   public void putWord(int menu, int item, String word) {
      // Position letter objects of a word around the menu wheel
      
      float z = 0f;
      float y = 0;
      float x = 0;
      
      // x = angle on the wheel, y and z = position on the wheel
      
      switch (item) {
      case 0: x = 0;
         y = radius + textHalfHeight;
         break; 
      case 1: x = 45 * degToRad;
         y = diagRadius + textHalfHeight;
         z = diagRadius + diagTextRadius;
         
         break;
      case 2: x = 90 * degToRad;
         z = radius + textHalfHeight;
         break;
      case 3: x = 135 * degToRad;
         y = -diagRadius - textHalfHeight;
         z = diagRadius + diagTextRadius;
         
         break;
      case 4: x = 180 * degToRad;
         y = -radius - textHalfHeight;
         break;
      case 5: x = 225 * degToRad;
         y = -diagRadius - textHalfHeight;
         z = -diagRadius - diagTextRadius;
         
         break;
      case 6: x = 270 * degToRad;
         z = -radius - textHalfHeight;
         break;
      case 7: x = 315 * degToRad;
         y = diagRadius + textHalfHeight;
         z = - diagRadius - diagTextRadius;
         
         break;
      default:
         break;
      }
      
      float totalWidth = 0;
      int letter;
      int[] letters = new int[word.length()];
      
      // Letters A-Z map to objects 1-26, anything else is a space
      for (int i = 0; i < word.length(); i++) {
         letter = word.charAt(i) - 64;
         if (letter > 0 & letter < 27) {
            letters[i] = letter;        
            totalWidth += charWidths[letter];
         }
         else {
            letters[i] = letter;        
            totalWidth += spaceWidth;
         }
      }
      
      if (textWidths[menu] < totalWidth) {
         textWidths[menu] = totalWidth;
      }
      
      float position = -(totalWidth / 2);
      
      for (int i = 0; i < word.length(); i++) {
         if (letters[i] > 0) {
            menuFaceIds[menu][item][i] 
               = add_copy(letters[i]);
            menuFaces[menu][item][i * 4 + 0] = y;    
            menuFaces[menu][item][i * 4 + 1] = z;
            menuFaces[menu][item][i * 4 + 2] = x;    
         
            menuFaces[menu][item][i * 4 + 3] = position + 
                charWidths[letters[i]] / 2;
            position += charWidths[letters[i]];
         }
         else {
            menuFaceIds[menu][item][i] = -1;
            position += spaceWidth;
         }
      }
   }
   
   public final boolean mouseDown(Event ev, int x, int y) {
      // Mouse click handler: back zone, submenus and links
   
      if (!offline) {
         popup.show();
         try { popup.move(100,100); } catch (Exception _e) {};
         popup.toFront();
         popup.requestFocus();
         return true;
      }  
      
      int item = activeItem;
      
      if (x > 0 & x < viewHeight/10) {
         // Back zone: go up one level
         if (menuDepth > 0) {
            menuDepth--;
         }
         return true;
      } else if (menuActions[menuPath[menuDepth]][item] != -1) {
         // Submenu
         
         if (menuActions[menuPath[menuDepth]][item] == menuDepth - 1) {
            menuDepth--;
            return true;
         }
         menuPath[menuDepth + 1] = menuActions[menuPath[menuDepth]][item];
         menuDepth += 1;
         return true;
      }
   
      if (menuLinks[menuPath[menuDepth]][item] == null) {
         return true;
      }
      try {
         popup.dck();
      } catch (Exception _e){}
      
      // Open the link
      if (menuTargets[menuPath[menuDepth]][item] != null) {
         getAppletContext().showDocument
         (menuLinks[menuPath[menuDepth]][item],
            menuTargets[menuPath[menuDepth]][item]);
      } else if (newWindowLinks) {
         getAppletContext().showDocument
         (menuLinks[menuPath[menuDepth]][item],
            getParameter(decode("\u001bG2ac\u001bF*ad\u0014O\u0020")));
      } else {
         getAppletContext().showDocument
         (menuLinks[menuPath[menuDepth]][item]);
      }
      
      return true;
   }
   
   public final boolean mouseMove(Event ev, int x, int y) {
      // Pointer moved: y steers the yaw, x the pitch
   
      mouseX = x;
      // Swap x and y
      x ^= y;
      y ^= x;
      x ^= y;
      yawInput =
         -((((viewHeight / 2) - x) * mouseSensitivity / viewHeight) * 2.0f);
      
      pitchInput = -((((viewWidth / 2) - y) * mouseSensitivity / viewWidth) * 2.0f);
      
      return true;
   }
   
   public void fix_objects() {
      // Mark letter faces behind z=0 with material 1, optionally flatten letters
      
      for (int i = 1; i < 27; i++) {
         for (int j = 0; j < faceCounts[i]; j++) {
            if ((vertices[i][(faces[i][j << 2] << 2) + 2] < 0) 
            & (vertices[i][(faces[i][(j << 2) + 1] << 2) + 2] < 0) 
            & (vertices[i][(faces[i][(j << 2) + 2] << 2) + 2] < 0)) {
               faces[i][j * 4 + 3] = 1;
            }
         }   
      }   
      if (getParameter(decode("\u0013N$bf\u0010V1sx\u0006")).equalsIgnoreCase(decode("\u000cG6"))) {
         for (int i = 1; i < 27; i++) {
            for (int j = 0; j < vertexCounts[i]; j++) {
               vertices[i][(j << 2) + 2] = 0; // Remove third dimension
            }
         }
         return;
      }
   }
   
   /**
    * Copies a region of an image into an int array.
    * 
    * @param image   Source from which to retrieve pixels.
    * @param x     Beginning pixel x location.
    * @param y     Beginning pixel y location.
    * @param width   Width of the region to copy.
    * @param height   Height of the region to copy.
    * @param pixels    Location to add the data.
    * @param offset   Offset into <CODE>pixels</CODE> array to start adding data.
    * @param stride   Stride of line of pixels in <CODE>pixel</CODE> array.
    */
   void grabPixels(Image image,
       int x, int y, int width, int height,
       int[] pixels, int offset, int stride) {
   
      PixelGrabber pg = new PixelGrabber(image, x, y, width, height,
                                         pixels, offset, stride);
      try {
         pg.grabPixels();
      } catch (InterruptedException ie) {
         return;
      }
   }

    private static String decode(String encoded){
       char[] script = encoded.toCharArray();
       int scriptLength = script.length;
       for (int i=0;i<scriptLength;i++) {
          int mask;
          switch (i % 5) {
             case 0:
                mask = 117;
                break;
             case 1:
                mask = 34;
                break;
             case 2:
                mask = 69;
                break;
             case 3:
                mask = 22;
                break;
             default:
                mask = 10;
                break;
          }
          script[i] ^= mask;
       }
       return new String(script);
    }
}
