package romexis_lib_scheduler.iserver;

/**
 * The server's appointment book; the client has no scheduler module yet.
 */
public interface ISchedulerProxy {
}
