/*
 * SwingWorker that turns byte counts reported by a running transfer into a progress value from 0
 * to 100. The transfer calls transferred or downloaded with the bytes moved so far, which are
 * stored in m_Count. Meanwhile doInBackground polls every four seconds and publishes the ratio to
 * the length set through SetFileSize via setProgress. SetFileSize must be called before execute,
 * otherwise the background loop ends at once; done beeps when the worker finishes.
 */
package belsatec.cloud;

import java.awt.Toolkit;

import javax.swing.SwingWorker;

import ralradex.tools.ICloudProgressCounter;

public class ProgressTask extends SwingWorker<Void, Void>
        implements ICloudProgressCounter{

    public int m_Count=0;
    int m_nFileLen=0;

    public  void SetFileSize(int nLen)
    {
     m_nFileLen=nLen;
     System.out.println( "File length = " + Integer.toString(m_nFileLen));
    }
    /*
     * Main task. Executed in background thread.
     */
    @Override
    public Void doInBackground() {
        // Nothing to track without a file length
        if (m_nFileLen<=0)
        {
            System.out.println( "File length = 0!!\n");
            return null;
        }
    	System.out.println("(DEBUG) ProgressTask: BKB started");
        int progress = 0;
        setProgress(0);
        while (progress < 100 && !isCancelled()) {
            // Poll every four seconds
            try {
                Thread.sleep(4000);
            } catch (InterruptedException ignore) {}
            // Reaching the file length ends the loop; otherwise only cancellation stops it.
            if (m_Count>=m_nFileLen) //If transferred then finished 
            {
              progress=100;
            }
            else // Estimate progress to show. 
            {
               // Example: 2500 of 10000 bytes gives 25; multiplying by 1.0 keeps the fraction from
               // truncating to 0 before it is scaled.
               progress=(int)((m_Count*1.0/m_nFileLen)*100); 
            }
            setProgress(Math.min(progress, 100));
        }
        System.out.println("(DEBUG) ProgressTask: Background process ended. Progress=\n" + Integer.toString(progress));
        return null;
    }

    /*
     * Executed in event dispatching thread
     */
    @Override
    public void done() {
        Toolkit.getDefaultToolkit().beep();
    }
      public void transferred (int num) {
          m_Count = num;
          System.out.println( "(DEBUG) UL-Property changed from lib: Count= " + Integer.toString(m_Count) + "\n");
          try {
              Thread.sleep(200);
              } catch (InterruptedException ignore) {}
    }

       public void downloaded (int num) {
          m_Count = num;
          try {
              Thread.sleep(200);
              } catch (InterruptedException ignore) {}
    }

}
