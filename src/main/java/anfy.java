/*
 * Serves a caller-supplied int pixel array to AWT as an image: within one startProduction call it
 * sends the size, colour model, hints, every pixel and SINGLEFRAMEDONE to the consumer. A single
 * consumer is remembered; addConsumer and startProduction replace it, and removeConsumer clears it
 * only when it is that same consumer.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public class anfy implements ImageProducer {
   // Frame producer: hands the whole pixel array to its consumer as one frame
   
   int width;
   int height;
   ColorModel model;
   int[] pixels;
   int offset;
   int scan;
   ImageConsumer consumer;

   public anfy(int width, int height, ColorModel model,
      int[] pixels, int offset, int scan) {
      this.width = width;
      this.height = height;
      this.model = model;
      this.pixels = pixels;
      this.offset = offset;
      this.scan = scan;
   }

   public ImageConsumer getConsumer() {
      return consumer;
   }

   public synchronized void addConsumer(ImageConsumer ic) {
      consumer = ic;
   }

   public synchronized boolean isConsumer(ImageConsumer ic) {
      return ic == consumer;
   }

   public synchronized void removeConsumer(ImageConsumer ic) {
      if (ic == consumer)
         consumer = null;
   }

   public synchronized void startProduction(ImageConsumer ic) {
      // Send the current pixels as one complete frame
      
      if (ic == null)
         return;
      consumer = ic;
      ic.setDimensions(width, height);
      ic.setColorModel(model);
      ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT
         | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
      // The array is kept, not copied, so each production sends whatever the array holds at that
      // moment; offset is the index of the first pixel and scan the row stride.
      ic.setPixels(0, 0, width, height, model, pixels, offset, scan);
      ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
   }

   public void requestTopDownLeftRightResend(ImageConsumer ic) {
   }
}
