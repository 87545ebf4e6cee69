// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
