import java.awt.Frame;
import java.awt.Label;

public class Lware extends Frame {
   // Registration notice window of the applet
   
   Label notice = new Label();

   public Lware(wheelmenu applet, String title) {
      super(title);
      add(notice);
      resize(300, 100);
   }

   /**
    * Mode 0 always gives null, whatever s; any other mode, not only 1, shows s and returns it.
    */
   public String dr(String s, int mode, boolean offline) {
      // Mode 0: registration code check, which accepts no code
      // Mode 1: set the notice text
      
      if (mode == 0)
         return null;
      notice.setText(s);
      return s;
   }

   public void dck() {
      // Take the notice down
      
      dispose();
   }
}
