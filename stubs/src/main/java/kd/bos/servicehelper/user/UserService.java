// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper.user;

/** Looks up user names for filter descriptions; the stand-in's filter text needs nothing of it. */
public class UserService {
}
