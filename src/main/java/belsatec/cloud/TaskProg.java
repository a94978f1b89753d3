/*
 * Reports transfer progress through SwingWorker while the transfer itself runs elsewhere. Callers
 * set the file size, may hold the worker with setWaiting(true), and then execute it. Transfer code
 * feeds counts through transferred or downloaded, and doInBackground polls that shared count. It
 * turns the count into a 0 to 100 percentage via setProgress until the value reaches 100 or the
 * task is cancelled. done beeps when the worker finishes.
 */
package belsatec.cloud;

import java.awt.Toolkit;

import javax.swing.SwingWorker;

import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.RxLogWriter;

public class TaskProg extends SwingWorker<Void, Void> implements ICloudProgressCounter 
{
	
	public int  m_Count = 0;
	private int m_nFileLen = 0;
	private boolean m_Wait = false;
	
	public void SetFileSize( int nLen )
	{
		m_nFileLen = nLen; 
	}
	
	
	public void setWaiting( boolean wait)
	{
		this.m_Wait = wait; 
	}
	
	
	@Override
	public Void doInBackground() 
	{
		// The wait is rechecked every 4 seconds, so setWaiting(false) can take up to that long to
		// release the worker.
		while( m_Wait && !isCancelled())
		{
			try 
	         {
	             Thread.sleep(4000);
	         } 
	         catch ( InterruptedException ignore )
	         {}
		}
		
		if ( m_nFileLen <= 0 )
		{
			 RxLogWriter.writeLogMsg( "File length = 0!!??", true );
			 RxLogWriter.writeLogMsg( "Can not start uploading!"  );
			 return null;		
		}
		
		int progress = 0;
		setProgress(0);
		while ((progress < 100)&& (!isCancelled()))
		{
	         // poll less often for large files
			 if ( m_nFileLen > 500000 )
			 {
				// Over 500000 the poll interval is 4 seconds; otherwise it is 1 second.
				try 
					 {
						 Thread.sleep(4000);
					 } 
					 catch ( InterruptedException ignore )
					 {}
			 }
			 else
			 {
				 try 
				 {
					 Thread.sleep(1000);
				 } 
				 catch ( InterruptedException ignore )
				 {}			 
			 }
			 
	         if ( m_Count >= m_nFileLen )
	         {
	        	 progress = 100;
	         }
	         else
	         {
	        	 // Example: an m_Count of 250000 out of an m_nFileLen of 1000000 gives 25;
	        	 // fractions are truncated, not rounded.
	        	 progress =  (int)((double)m_Count * 1.0 /(double)m_nFileLen * 100.0); 
	         }
	         
	         if ( progress > 100 )
	         {
	             RxLogWriter.writeLogMsg( "Progress > 100!" + Integer.toString(progress) + "   " + Integer.toString(m_Count), true );
	         }
	         
	        setProgress( Math.min(progress, 100) );   
		}  // while ((progress < 100)&& (!isCancelled()))
		 
		RxLogWriter.writeLogMsg( "Progress process ended. Progress=\n" + Integer.toString(progress), true );
		return null;	
	}

	@Override
	public void done() 
	{
	      Toolkit.getDefaultToolkit().beep();			
	}
	

	public void transferred(int num) 
	{
	    // Each update also pauses the calling transfer thread for 50 ms.
	    m_Count = num;
	    try 
	    {
	        Thread.sleep(50);
	    } catch ( InterruptedException ignore )
	    {}
	}

	public void downloaded(int num) 
	    {
	    	m_Count = num;
            try 
            {
                Thread.sleep(50);
            } 
            catch ( InterruptedException ignore )
            {}
     }



    
}
