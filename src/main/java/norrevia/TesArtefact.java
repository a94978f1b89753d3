/*
 * Runs a batch artefact-removal session against a reconstruction PC. key=value arguments override
 * the static connection and job settings. init checks the remote version and queues every frame
 * set, then loop polls the job lists until all of them come back null, and main prints the elapsed
 * time. loop runs only when init returns true, since it uses the api object that init creates.
 */
package norrevia;

import java.util.LinkedList;

public class TesArtefact {
 
  /**
   * Defaults, each replaced by a matching host=, port=, jobs= or threshold= argument.
   */
  public static int port = 5000;
  public static String host = "localhost";
  public static int jobs = 1;
  public static double threshold = 0.12;

  public static void main(String[] Args) {
     
    // Arguments matching no pattern are ignored; a repeated key keeps its last value.
    if (Args.length >= 1) { 
      for (String s: Args) {
        if(s.matches("host=[0-9a-zA-Z._]+")) {
          String[] parts = s.split("=");
          host = parts[1];
          System.out.println("IP Address or host name: " + host);
        } else if(s.matches("port=[0-9]+")) {
          String[] parts = s.split("=");
          port = new Integer(parts[1]);
          System.out.println("Port: " + port);
        } else if(s.matches("jobs=[0-9]+")) {
          String[] parts = s.split("=");
          jobs = new Integer(parts[1]);
          System.out.println("Simultanous jobs: " + jobs);
        } else if(s.matches("threshold=[0-9.-]+")) {
          String[] parts = s.split("=");
          threshold = new Double(parts[1]);
          System.out.println("Artefact removal threshold: " + threshold);
        }
      }
    }
    TesArtefact test = new TesArtefact();
	
	if(test.init()) {
      long startime = System.currentTimeMillis();
      test.loop();
	  long time = System.currentTimeMillis() - startime;
	  double d = time/1000.0;
	  System.out.println("Took: " + d + " seconds");
    } else {
      System.out.println("Failed to init test");
    }
  }

    /**
     * Filled by init and used by loop.
     */
    private String[] originalIDList = null;
    private NorreVia api = null;

  public boolean init() {
    api = new NorreVia();
    String recPCVersion = api.getRecPCVersion(host, port);

    if (recPCVersion == null) {
      System.out.println("Failed to connect reconstruction PC");
      return false;
    }
        
    /*
     * Let's see whether the version is new enough
     */
    String[] tokens = recPCVersion.split("[.]");
    // Only the first two dot-separated parts count: "1.7.2" gives major 1, minor 7 and passes,
    // "2.0" passes, and "1.6" fails.
    int major = 1, minor = 0;
    if (tokens.length >= 2) {
      major = new Integer(tokens[0]);
      minor = new Integer(tokens[1]);
    } else {
      // Unparsable version: fall back to 1.0, which counts as too old
            System.out.println("Invalid");
    }
        
    if (((major == 1) && (minor >= 7)) || (major > 1)) {
      api.howManyJobsAtTheTime(jobs);

      boolean smartPan = false;
      originalIDList = api.getFrameSetList(host, port, smartPan);

      if (originalIDList == null || originalIDList.length < 1) {
        System.out.println("No data available");
        return false;
      }
      
      // Queue every frame set for artefact removal
      
      for(String id: originalIDList) {
        System.out.print("Adding: " + id + " to the artefatc removal list..");
        // A negative result marks a failed queue request; later frame sets are still queued.
        int res = api.addToArtefactRemovalQueue(id, threshold, false);
        if(res < 0)
          System.out.println(" - Failed");
        else
          System.out.println(" - Success");
      }
    } else {
      System.out.println("Version: " + recPCVersion);
      System.out.println("Rec PC SW too old - Please uppgrade");
      return false;
    }

    return true;
  }
 
  /**
   * Polls every five seconds. Failed and finished jobs are reported and then passed to
   * removeFinishedJobs. Running jobs show progress only when one value comes back per ID.
   */
  public void loop() {
    boolean done = false;
    while(!done) {
      try {
        Thread.sleep(5000);
      } catch(java.lang.InterruptedException e) {
      }

      String failcode = null;      
      String[] failedIDs = api.getFailedJobs();
      if(failedIDs!=null && failedIDs.length>=1) {
        for(String id: failedIDs) {
          failcode = api.getFailString(id);
          System.out.println("ID: " + id + "Failed, code: " + failcode);
        } 
        api.removeFinishedJobs(failedIDs);
      }
     
      String[] successIDs = api.getFinishedJobs();
      if(successIDs!=null && successIDs.length>=1) {
        for(String id: successIDs) {
          System.out.print("ID: " + id + "Finished. Getting parameters and data...");
          // params and data are fetched only to check that both arrived; the references are
          // dropped right after.
          LinkedList<P3DParam> params = api.getParams(id, false);
          short[] data = api.getData(id, false);
          if(params==null || data==null) {
             System.out.println(" - Failed, data = " + data + ", params = " + params);
          } else {
             System.out.println(" - Success"); 
          }
          data = null;
          params = null;
        } 
        api.removeFinishedJobs(successIDs);
      }
   
      String[] runningIDs = api.getCurrentArtefactRemovalJob(); 
      if((runningIDs != null) && (runningIDs.length >= 1)) {
         double[] progress = api.getProgressOfArtefactRemovalJob(runningIDs);
         if(progress != null && progress.length==runningIDs.length) {
           for(int i=0;i<progress.length;i++){
             System.out.println("ID: " + runningIDs[i] + " " + progress[i] + " % completed.");
           }
         }
      }

       // Print waiting jobs if there's not too many of them..
      
      String[] waitingIDs = api.getWaitingArtefactRemovalJobList(); 
      if(waitingIDs != null && waitingIDs.length >= 1) {
        // More than five waiting jobs are shown only as a count.
        if(waitingIDs.length > 5) {
          System.out.println("" + waitingIDs.length + " datasets waiting in queue to be executed");
        } else {
          for(String id: waitingIDs) {
            System.out.print("ID: " + id + " is waiting for execution");
          }
        }
      }

      // Only null from all four queries ends the loop; empty arrays keep it polling.
      if((failedIDs==null) && (successIDs==null) && (runningIDs==null) && (waitingIDs == null)) {
        done = true;
      }

    } 
  }
  
}
